// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

import com.brideto.membrane.core.rules.ProxyRule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Each new rule opens its listener at once, on the rule key's bind address (null or blank = all
 * addresses) and port; a port already taken gives a BindException.
 */
public class RuleManager {
    private static final int BACKLOG = 50;
    private final HttpRouter router;
    private final Map<String, ProxyRule> rules = new HashMap<>();

    RuleManager(HttpRouter router) {
        this.router = router;
    }

    public synchronized void addRuleIfNew(ProxyRule rule) throws IOException {
        String key = rule.getKey().toString();
        if (rules.containsKey(key)) {
            return;
        }
        String bindAddress = rule.getKey().getBindAddress();
        ServerSocket serverSocket = new ServerSocket(rule.getKey().getPort(), BACKLOG,
                bindAddress == null || bindAddress.trim().isEmpty() ? null : InetAddress.getByName(bindAddress.trim()));
        rules.put(key, rule);
        Thread listener = new Thread(() -> accept(serverSocket, rule), "HTTP listener " + key);
        listener.setDaemon(true);
        listener.start();
    }

    private void accept(ServerSocket serverSocket, ProxyRule rule) {
        try {
            while (true) {
                router.executor.execute(new HttpServerHandler(router, rule, serverSocket.accept()));
            }
        } catch (IOException e) {
            // The listener ends with its server socket.
        }
    }
}
