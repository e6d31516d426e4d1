/*
 * Runs an HttpServer on a free loopback port and parses each POST to /enregistreVideo.php as
 * multipart with Commons FileUpload. It keeps the video bytes by identifier in a concurrent map
 * that the test thread reads.
 */
package com.syririx.chingvideo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the upload server behind "adresseUpload": on 127.0.0.1, it takes the multipart
 * POST at /enregistreVideo.php and keeps the "video.mp4" part under the "identifiant" given.
 * It answers 200 once the video is stored, 400 without a video or an identifier.
 */
public class ServeurUpload {
    final HttpServer serveur;
    final Map<String, byte[]> videos = new ConcurrentHashMap<String, byte[]>();

    public ServeurUpload() throws IOException {
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/enregistreVideo.php", this::enregistre);
        serveur.start();
    }

    public String adresse() {
        return "http://127.0.0.1:" + serveur.getAddress().getPort() + "/enregistreVideo.php";
    }

    public void arrete() {
        serveur.stop(0);
    }

    void enregistre(final HttpExchange echange) throws IOException {
        byte[] video = null;
        String identifiant = null;
        RequestContext requete = new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return echange.getRequestHeaders().getFirst("Content-Type"); }
            public int getContentLength() { return -1; }
            public InputStream getInputStream() { return echange.getRequestBody(); }
        };
        try {
            FileItemIterator parts = new FileUpload().getItemIterator(requete);
            while (parts.hasNext()) {
                FileItemStream part = parts.next();
                if (part.getFieldName().equals("video.mp4")) video = part.openStream().readAllBytes();
                if (part.getFieldName().equals("identifiant")) identifiant = new String(part.openStream().readAllBytes(), "UTF-8");
            }
        } catch (FileUploadException e) {
            e.printStackTrace();
        }
        boolean stocke = video != null && identifiant != null;
        if (stocke) videos.put(identifiant, video);
        echange.sendResponseHeaders(stocke ? 200 : 400, -1);
        echange.close();
    }
}
