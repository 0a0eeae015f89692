/*
 * Reads mail over IMAP for one account and deletes what it reads. The constructor builds a store
 * from properties picked by the address's server. connect logs in, opens INBOX for writing and
 * keeps the messages whose subject matches. getBody extracts plain text from the last match and
 * flags all matches as deleted. disconnect expunges them, so calls must go constructor, connect,
 * getBody, then disconnect.
 */
package com.example.thekiller.multicuba.Network.Mail;

import com.example.thekiller.multicuba.Configuration.EmailConfiguration;
import com.example.thekiller.multicuba.Util.EmailUtil;

import java.io.IOException;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

public class MailReader {

    private String user;
    private String pass;
    private Store store;
    private Folder inbox;
    private Message[] messages;

    /**
     * IMAP properties depend on the server taken from the user's address, so each reader gets a
     * session of its own with them.
     */
    public MailReader(String user, String pass) throws NoSuchProviderException {
        // The credentials are kept only for the later login in connect.
        this.user = user;
        this.pass = pass;
        // Get a Properties object
        Properties props = EmailConfiguration.getImapProperties(EmailUtil.extractServerFromEmail(user));

        // Get a Session object
        Session session = Session.getInstance(props);

        // Get a Store object
        store = session.getStore("imap");
    }

    /**
     * The folder is opened READ_WRITE because getBody sets the DELETED flag, and that needs write
     * access.
     */
    public void connect(String subject) throws MessagingException {
        store.connect(user, pass);

        // Get Inbox Folder
        inbox = store.getFolder("INBOX");

        // Open the Inbox Folder
        inbox.open(Folder.READ_WRITE);

        // Search by Subject
        SearchTerm term[] = new SearchTerm[1];

        term[0] = new SubjectTerm(subject);

        // SubjectTerm matches when the subject contains the given text, so several messages can
        // match; the result may also be empty.
        messages = inbox.search(new AndTerm(term));
    }

    /**
     * Returns the text of the last matched message in search order, or null when there are no
     * matches or that message has no plain text part.
     */
    public String getBody() throws MessagingException, IOException {
        String body = null;

        // Prefetch the Necessary Information
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        // Envelope and content info for all matches are fetched in one batch before the loop reads
        // them.
        inbox.fetch(messages, fp);

        // Get Body of last read mail, then Read Email
        for (int i = 0; i < messages.length; i++) {
            if (i == messages.length - 1)
                body = getTextFromMessage(messages[i]);

            // Set Delete Flag: Delete mails
            messages[i].setFlag(Flags.Flag.DELETED, true);
        }

        return body;
    }

    public void disconnect() throws MessagingException {
        // Closing with true expunges the messages flagged in getBody, so they are removed from the
        // server.
        inbox.close(true);
        store.close();
    }

    public Message[] getMessages() {
        return messages;
    }

    /**
     * Plain text is returned as is, and multipart is searched for text. Any other type, such as
     * text/html alone, gives null.
     */
    private String getTextFromMessage(Message message) throws MessagingException, IOException {
        String result = null;
        if (message.isMimeType("text/plain")) {
            result = message.getContent().toString();
        } else if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            result = getTextFromMimeMultipart(mimeMultipart);
        }
        return result;
    }

    /**
     * At each level it takes the first text/plain part and stops, and it recurses into nested
     * multiparts met before that. For example, with text/plain before text/html it returns a
     * newline followed by the plain text, and the HTML is never read.
     */
    private String getTextFromMimeMultipart(MimeMultipart mimeMultipart)  throws MessagingException, IOException{
        StringBuilder result = new StringBuilder();
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                result.append("\n");
                result.append(bodyPart.getContent().toString());
                break;
            }
            else if (bodyPart.getContent() instanceof MimeMultipart){
                result.append(getTextFromMimeMultipart((MimeMultipart)bodyPart.getContent()));
            }
        }
        // trim is used only to test for content; a blank result gives null, but non-blank text is
        // returned with its leading newline.
        return result.toString().trim().isEmpty()? null:result.toString();
    }

}
