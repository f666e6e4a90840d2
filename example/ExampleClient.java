import java.util.Random;

import lenz.htw.thnebsmuf.net.NetworkClient;
import lenz.htw.thnebsmuf.net.Update;

/**
 * Example player: joins a match, prints where its bots start, then follows the updates and now and
 * then turns one of its bots. Run, after "mvn compile", with
 * java -cp target/classes example/ExampleClient.java <host> <name> <win message>
 */
public class ExampleClient {

    public static void main(String[] args) throws Exception {
        NetworkClient client = new NetworkClient(args[0], args[1], args[2]);
        int me = client.getMyPlayerNumber();
        System.out.println("I am player " + me);

        // last known position of each bot and whether it last moved along x
        int[][] positions = new int[3][2];
        boolean[] horizontal = {true, true, true};
        for (int bot = 0; bot < 3; bot++) {
            positions[bot][0] = client.getStartX(me, bot);
            positions[bot][1] = client.getStartY(me, bot);
            System.out.println("Bot " + bot + " starts at " + positions[bot][0] + "," + positions[bot][1]
                    + " in area " + client.getAreaId(positions[bot][0], positions[bot][1]));
        }

        Random random = new Random();
        while (client.isAlive()) {
            Update update;
            while ((update = client.pullNextUpdate()) != null) {
                if (update.player == me) {
                    horizontal[update.bot] = update.x != positions[update.bot][0];
                    positions[update.bot][0] = update.x;
                    positions[update.bot][1] = update.y;
                }
            }

            // The bot turns once it reaches the coordinate along its way, at once for its own
            // coordinate; the sign picks the new direction (up/left for negative).
            if (random.nextInt(20) == 0) {
                int bot = random.nextInt(3);
                int coordinate = horizontal[bot] ? positions[bot][0] : positions[bot][1];
                client.changeDirection(bot, random.nextBoolean() ? coordinate : -coordinate);
            }
            Thread.sleep(50);
        }
    }
}
