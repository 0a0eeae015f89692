/*
 * Sends one plain-text UTF-8 mail from the given account to the first address in
 * EmailConfiguration.SERVER_EMAIL. The constructor picks the SMTP host and properties from the
 * sender's server and builds the whole message. connect opens an SMTP transport with those
 * credentials, and send delivers the message, so connect must come first.
 */
package com.example.thekiller.multicuba.Network.Mail;

import com.example.thekiller.multicuba.Configuration.EmailConfiguration;
import com.example.thekiller.multicuba.Util.EmailUtil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MailSender {

	private String user;
	private String password;
	private String host;
	private Session session;
	private Message message;
	private Transport transport;

	public MailSender(String fromAddress, String password, String subject, String text) throws Exception {
		this.user = fromAddress;
		this.password = password;
        String server = EmailUtil.extractServerFromEmail(fromAddress);

        host = EmailConfiguration.getSmtpServer(server);

        // When the configured host for this server is empty, the constructor throws before any
        // session or message is made.
        if (host.isEmpty()) {
            throw new Exception("El correo electrónico no es soportado");
        }
        else {
			// This is a JVM-wide system property, so it also affects later network connections in
			// the process.
			System.setProperty("java.net.useSystemProxies", "false");
            Properties props = EmailConfiguration.getSmtpProperties(server);
            session = Session.getInstance(props);
            session.setDebug(false);

			InternetAddress from = new InternetAddress(fromAddress);
			InternetAddress to = new InternetAddress(EmailConfiguration.SERVER_EMAIL[0]);

            // email message sent
			message = new MimeMessage(session);
			message.setFrom(from);
			message.setRecipient(Message.RecipientType.TO, to);
            // The subject is Q-encoded as UTF-8, so non-ASCII characters survive in the mail
            // header.
            message.setSubject(MimeUtility.encodeText(subject, "UTF-8", "Q"));
			message.setContent(text, "text/plain; charset=UTF-8");
        }

	}

	public void connect() throws MessagingException {
		transport = session.getTransport("smtp");
		transport.connect(host, user, password);
	}

	/**
	 * The transport field is set only by connect, so calling this first fails with a
	 * NullPointerException.
	 */
	public void send() throws MessagingException {
		transport.sendMessage(message, message.getAllRecipients());
	}

}
