package lenz.htw.thnebsmuf;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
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
            clients.add(pool.submit(() -> whenListening(() -> new NetworkClient("localhost", name, name + "\u0007 wins"))));
        }
        pool.shutdown();
        return clients;
    }

    /** Connects as soon as the server listens. */
    static <T> T whenListening(Callable<T> connect) throws Exception {
        while (true) {
            try {
                return connect.call();
            } catch (ConnectException notListeningYet) {
                Thread.sleep(10);
            }
        }
    }
}
