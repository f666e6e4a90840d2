package lenz.htw.thnebsmuf;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lenz.htw.thnebsmuf.net.NetworkClient;

/** Players that join the next server on this machine, each from a thread of its own. */
final class Players {

    static List<Future<NetworkClient>> join(String... names) {
        ExecutorService pool = Executors.newFixedThreadPool(names.length);
        List<Future<NetworkClient>> clients = new ArrayList<>();
        for (String name : names) {
            clients.add(pool.submit(() -> {
                while (true) {
                    try {
                        return new NetworkClient("localhost", name, name + "\u0007 wins");
                    } catch (ConnectException notListeningYet) {
                        Thread.sleep(10);
                    }
                }
            }));
        }
        pool.shutdown();
        return clients;
    }
}
