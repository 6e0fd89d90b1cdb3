/*
 * Takes a listen port and a host:port target from the arguments and starts one EventManager shared
 * by a socket acceptor and a socket connector. It then binds a single HTTP endpoint on loopback.
 * That endpoint's handler sends WebSocket upgrade requests to a WebSocketProxy and all other
 * requests to an HttpProxy. Both proxies resolve every channel to the same parsed target.
 */
package com.belnovik.io;

import com.belnovik.io.endpoint.Acceptor;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpProxy;
import com.belnovik.io.endpoint.http.websocket.WebSocketProxy;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.net.InetSocketAddress;

/**
 * The library's start: a reverse proxy on 127.0.0.1 that forwards HTTP requests and WebSocket
 * upgrades to one target. Arguments: listenPort targetHost:targetPort.
 */
public class ReverseProxyExample {

    public static void main(String[] args) throws InterruptedException {
        // A missing argument, a port that is not a number, or a target without ':' ends main with
        // an exception before anything starts.
        int listenPort = Integer.parseInt(args[0]);
        String[] target = args[1].split(":");
        InetSocketAddress targetAddress = new InetSocketAddress(target[0], Integer.parseInt(target[1]));

        EventManager events = new EventManager();
        events.start();
        Acceptor.Socket acceptor = new Acceptor.Socket(events);
        Connector.Socket connector = new Connector.Socket(events);

        // The resolver ignores the channel it is given, so every request, whatever its path or
        // Host header, goes to the one target.
        HttpProxy httpProxy = new HttpProxy(channel -> targetAddress, connector);
        WebSocketProxy webSocketProxy = new WebSocketProxy(channel -> targetAddress, connector, false);

        acceptor.addEndpoint(new HttpEndpoint(
                new InetSocketAddress("127.0.0.1", listenPort), 30000,
                new HttpEndpoint.RequestHandler() {
                    @Override
                    public boolean handle(ChannelHandlerContext ctx) throws Exception {
                        FullHttpRequest request = HttpEndpoint.request(ctx);
                        // Upgrade requests are checked first because they must reach the WebSocket
                        // proxy; only plain requests fall through to HttpProxy, which also gets
                        // the request already read from the context.
                        if (WebSocketRequestHandler.isWebSocketUpgrade(request)) {
                            return webSocketProxy.handle(ctx);
                        }
                        return httpProxy.handle(ctx, request);
                    }
                }));
        System.out.println("Proxying 127.0.0.1:" + listenPort + " to " + targetAddress + ". Ctrl-C stops.");
        // The event loop threads are daemons, so the main thread keeps the program alive.
        Thread.currentThread().join();
    }
}
