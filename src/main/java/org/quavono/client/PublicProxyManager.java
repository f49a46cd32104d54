/*
 * Downloads the public proxy list in one blocking call, sending position and callsign as query
 * parameters. It parses each proxy element into a ProxyEntry and reports the outcome through the
 * delegate. Hosts given to blacklistProxy are removed from the list already held and from every
 * later download. The comparison uses the part of the host attribute before any slash.
 */
package org.quavono.client;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads the list of public proxies, an XML document of
 * {@code <proxy name="" host="" port="" busy=""/>} entries, and keeps it without the
 * blacklisted hosts.
 */
public class PublicProxyManager {
    static final String PROXY_LIST_URL = "https://www.quavono.org/proxylist.xml";

    public interface ProxyResultDelegate {
        void xmlParseFailed(PublicProxyManager mgr);

        void xmlParseComplete(PublicProxyManager mgr);
    }

    public static class ProxyEntry {
        public String name;
        public String hostname;
        public int port;
        public boolean busy;
    }

    /**
     * Null until a download succeeds. A failed download keeps the previous list, and each change
     * assigns a new list instead of editing this one.
     */
    List<ProxyEntry> proxyList;
    final Set<String> blacklist = new HashSet<String>();

    public List<ProxyEntry> getProxyList() {
        return proxyList;
    }

    /** Blocks while the list downloads, then reports to the delegate. */
    public void fetchProxyList(ProxyResultDelegate delegate, float lat, float lon, String callsign) {
        // Built separately and assigned only after every entry parsed, so a failure partway leaves
        // proxyList unchanged.
        List<ProxyEntry> list = new ArrayList<ProxyEntry>();
        try {
            URL url = new URL(PROXY_LIST_URL + "?lat=" + lat + "&lon=" + lon + "&callsign="
                    + URLEncoder.encode(callsign == null ? "" : callsign, "UTF-8"));
            InputStream in = url.openStream();
            NodeList nodes;
            try {
                nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("proxy");
            } finally {
                // The stream is closed whether parsing succeeds or throws.
                in.close();
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                ProxyEntry p = new ProxyEntry();
                p.name = e.getAttribute("name");
                p.hostname = e.getAttribute("host");
                // A missing or non-numeric port throws and fails the whole download, not just this
                // entry.
                p.port = Integer.parseInt(e.getAttribute("port"));
                p.busy = Boolean.parseBoolean(e.getAttribute("busy"));
                // Compares only the text before the first slash, for example proxy1.example for a
                // host attribute of proxy1.example/8200.
                if (!blacklist.contains(p.hostname.split("/")[0])) {
                    list.add(p);
                }
            }
        } catch (Exception e) {
            QuavoNoApp.getInstance().logMessage("PublicProxyManager: " + e.toString());
            delegate.xmlParseFailed(this);
            return;
        }
        proxyList = list;
        delegate.xmlParseComplete(this);
    }

    /** Drops the host's entries from the list, now and after the next download. */
    public void blacklistProxy(String hostname) {
        // Recorded even when no list has been downloaded yet, so the next download already skips
        // the host.
        blacklist.add(hostname);
        if (proxyList != null) {
            List<ProxyEntry> list = new ArrayList<ProxyEntry>();
            for (ProxyEntry p : proxyList) {
                if (!hostname.equals(p.hostname.split("/")[0])) {
                    list.add(p);
                }
            }
            proxyList = list;
        }
    }
}
