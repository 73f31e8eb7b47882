/*
 * Stand-in for the Secure Central service, a licence server that no one may call from here: a loopback HTTP server
 * that refuses every request to <service path>/public/authtoken and <service path>/ping with HTTP 403.
 * Usage: <port> [service-path, default /service]
 */
package com.telralix.central.secure.nexus.host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SecureCentralServer
{
  public static HttpServer start(final int port, final String servicePath) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    HttpHandler refuse = new HttpHandler()
    {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(403, -1);
        exchange.close();
      }
    };
    server.createContext(servicePath + "/public/authtoken", refuse);
    server.createContext(servicePath + "/ping", refuse);
    server.start();
    return server;
  }

  public static void main(final String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/service");
    System.out.println("Secure Central stand-in (refuses every request) on " + server.getAddress());
  }
}
