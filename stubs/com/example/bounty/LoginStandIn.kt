package com.example.bounty

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the site's login endpoint https://api.example/home/Wxnotify/getxsOpenid, which
 * can't be had here: an HTTPS server on 127.0.0.1:443 (stubs/hosts maps api.example there) with the
 * self-signed certificate for api.example that is also the trust store (stubs/api.example.p12). It
 * keeps each body it gets and answers one line made from the xscode and xuserid in it.
 */
class LoginStandIn : AutoCloseable {
    val bodies: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        createContext("/home/Wxnotify/getxsOpenid") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            bodies.add(body)
            val form = body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val reply = "openid of ${form["xscode"]} for user ${form["xuserid"]}\n".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
