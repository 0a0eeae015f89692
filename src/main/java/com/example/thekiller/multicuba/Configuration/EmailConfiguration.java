/*
 * Builds JavaMail session Properties for sending and reading mail, keyed by a mail domain. Four
 * private lookups map the domain to a server and port. The two public builders pass those results
 * into private overloads that add timeouts and per-domain settings such as SSL socket factories,
 * port and auth. Every lookup matches the same five case labels, so a new domain needs a case in
 * each lookup and in both builders.
 */
package com.example.thekiller.multicuba.Configuration;

import java.util.Properties;

/**
 * Looks up mail settings by a mail domain. Each switch prefixes "" so a null domain becomes "null"
 * and falls to the default instead of throwing.
 */
public class EmailConfiguration {
    /**
     * The private constants pair each case label with one server and one port; several labels
     * share the same port values.
     */
    private static final String IMAP_PORT_JUAN ="143";
    private static final String SMTP_PORT_JUAN ="25";
    private static final String IMAP_SERVER_JUAN ="192.168.0.60";
    private static final String SMTP_SERVER_JUAN ="192.168.0.60";
    private static final String SMTP_PORT_GMAIL ="465";
    private static final String IMAP_PORT_GMAIL ="993";
    private static final String IMAP_SERVER_GMAIL ="imap.gmail.com";
    private static final String SMTP_SERVER_GMAIL ="smtp.gmail.com";
    private static final String IMAP_PORT_LOCAL ="143";
    private static final String SMTP_PORT_LOCAL ="587";
    private static final String IMAP_SERVER_LOCAL ="192.168.137.1";
    private static final String SMTP_SERVER_LOCAL ="192.168.137.1";
    private static final String IMAP_PORT_NAUTA ="143";
    private static final String SMTP_PORT_NAUTA ="25";
    private static final String IMAP_SERVER_NAUTA ="imap.nauta.cu";
    private static final String SMTP_SERVER_NAUTA ="smtp.nauta.cu";
    private static final String IMAP_PORT_SLD ="143";
    private static final String SMTP_PORT_SLD ="25";
    private static final String IMAP_SERVER_SLD ="imap.sld.cu";
    private static final String SMTP_SERVER_SLD ="smtp.sld.cu";

    /**
     * None of these public values is read by the lookups in this class.
     */
    public static final String UPDATE_STATE_SUBJECT ="updated_state";
    public static final String UPDATE_TREE_SUBJECT ="updated_tree";
    public static final String UPDATE_INSCRIPTION_SUBJECT ="updated_inscription";
    public static final String[] SERVER_EMAIL = new String[]{"postmaster@mail.rechargeserver.example"};
    public static final String IMAP_PROTOCOL = "imap";

    /**
     * Returns null for any domain outside the case labels, so a caller must check the result
     * before using it.
     */
    public static String getSmtpServer(String domain){
        switch (""+domain){
            case "gmail.com":
                return SMTP_SERVER_GMAIL;
            case "nauta.cu":
                return SMTP_SERVER_NAUTA;
            case "infomed.sld.cu":
                return SMTP_SERVER_SLD;
            case "192.168.137.1":
                return SMTP_SERVER_LOCAL;
            case "192.168.0.60":
                return SMTP_SERVER_JUAN;
        }
        return null;
    }

    /**
     * Unlike the server lookups, the port lookups never return null: an unknown domain gets "25"
     * here and "143" in getImapPort.
     */
    private static String getSmtpPort(String domain) {
        switch (""+domain){
            case "gmail.com":
                return SMTP_PORT_GMAIL;
            case "nauta.cu":
                return SMTP_PORT_NAUTA;
            case "infomed.sld.cu":
                return SMTP_PORT_SLD;
            case "192.168.137.1":
                return SMTP_PORT_LOCAL;
            case "192.168.0.60":
                return SMTP_PORT_JUAN;
        }
        return "25";
    }

    private static String getImapPort(String domain) {
        switch (""+domain){
            case "gmail.com":
                return IMAP_PORT_GMAIL;
            case "nauta.cu":
                return IMAP_PORT_NAUTA;
            case "infomed.sld.cu":
                return IMAP_PORT_SLD;
            case "192.168.137.1":
                return IMAP_PORT_LOCAL;
            case "192.168.0.60":
                return IMAP_PORT_JUAN;
        }
        return "143";
    }

    private static String getImapServer(String domain) {
        switch (""+domain){
            case "gmail.com":
                return IMAP_SERVER_GMAIL;
            case "nauta.cu":
                return IMAP_SERVER_NAUTA;
            case "infomed.sld.cu":
                return IMAP_SERVER_SLD;
            case "192.168.137.1":
                return IMAP_SERVER_LOCAL;
            case "192.168.0.60":
                return IMAP_SERVER_JUAN;
        }
        return null;
    }

    /**
     * The server lookup returns null for an unknown domain, and Properties, as a Hashtable, throws
     * NullPointerException when put receives a null value, so the domain must match a case label.
     */
    public static Properties getImapProperties(String domain) {
        return getImapProperties(domain,getImapServer(domain),getImapPort(domain));
    }

    private static Properties getImapProperties(String domain, String server, String port) {
        Properties properties = new Properties();
        properties.put("mail.imap.host", server);

        // JavaMail reads these as milliseconds: 60 seconds to connect and 120 seconds for each
        // socket read.
        properties.put("mail.imap.connectiontimeout", "60000");

        properties.put("mail.imap.timeout", "120000");

        // One of the five labels known to the lookups has no case here, so its Properties carry
        // only the host and the timeouts, with no port set.
        switch (""+domain){
            case "192.168.137.1":
                properties.put("mail.imap.port", port);
                break;
            // This case sets no mail.imap.port; the SSL socket factory connects on the looked-up
            // port, 993, and fallback false stops a retry over a plain socket.
            case "gmail.com":
                properties.put("mail.imap.socketFactory.fallback", "false");
                properties.put("mail.imap.socketFactory.port", port);
                properties.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
            case "nauta.cu":
                properties.put("mail.imap.port", port);
                break;
            case "infomed.sld.cu":
                properties.put("mail.imap.port", port);
                break;
        }
        return properties;
    }

    /**
     * The same null rule as in getImapProperties applies: an unknown domain gives a null host, and
     * put throws.
     */
    public static Properties getSmtpProperties(String domain) {
        return getSmtpProperties(domain,getSmtpServer(domain),getSmtpPort(domain));
    }

    private static Properties getSmtpProperties(String domain, String server, String port) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server);

        properties.put("mail.smtp.connectiontimeout", "60000");
        properties.put("mail.smtp.timeout", "120000");

        // The label without a case here gets only the host and the timeouts.
        switch (""+domain){
            // Here auth is the String "true" and SSL goes through the socket factory on port 465.
            // The other cases put a Boolean false and set mail.smtp.port directly.
            case "gmail.com":
                properties.put("mail.smtp.auth", "true");
                properties.put("mail.smtp.socketFactory.port", port);
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
            case "nauta.cu":
                properties.put("mail.smtp.auth", false);
                properties.put("mail.smtp.port", port);
                break;
            case "infomed.sld.cu":
                properties.put("mail.smtp.auth", false);//If use authenticatio settting it to true.
                properties.put("mail.smtp.port", port);
                break;
            case "192.168.137.1":
                properties.put("mail.smtp.auth", false);//If use authenticatio settting it to true.
                properties.put("mail.smtp.port", port);
                break;
        }
        return properties;
    }
}
