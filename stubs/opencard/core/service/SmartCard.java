package opencard.core.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import opencard.core.terminal.CardTerminalException;

import standin.RecoveryCardApplet;

// Stands in for the OpenCard Framework's SmartCard (only the members the project calls). The card reader is a
// slot file named by the system property brilevel.cardreader: the file present means a card is inserted, its
// content is the card (a recovery card file, see standin.RecoveryCardApplet). waitForCard polls the slot and
// ends with InterruptedException on Thread.interrupt().
public class SmartCard
{
    public static final String READER_PROPERTY = "brilevel.cardreader";
    private static final long POLL_MILLIS = 200;

    private static boolean started = false;
    private static byte[] lastContent = null;
    private static long lastModified = -1;

    private final CardChannel theChannel;

    private SmartCard(byte[] content)
    {
        theChannel = new CardChannel(new RecoveryCardApplet(content));
    }

    public static synchronized boolean isStarted() { return started; }

    public static synchronized void start() throws CardTerminalException
    {
        if (System.getProperty(READER_PROPERTY) == null)
        {
            throw new CardTerminalException("no card reader: system property " + READER_PROPERTY + " is not set");
        }
        started = true;
    }

    public static synchronized void shutdown() { started = false; }

    /**
     * Waits until the slot holds a card: any card (ANYCARD) or one inserted since the last card handed out
     * (NEWCARD: other content or a newer file).
     */
    public static SmartCard waitForCard(CardRequest req) throws CardTerminalException, InterruptedException
    {
        if (!isStarted()) throw new CardTerminalException("OpenCard is not started");
        while (true)
        {
            String slot = System.getProperty(READER_PROPERTY);
            Path p = slot == null ? null : Paths.get(slot);
            if (p != null && Files.isRegularFile(p))
            {
                try
                {
                    long modified = Files.getLastModifiedTime(p).toMillis();
                    byte[] content = Files.readAllBytes(p);
                    synchronized (SmartCard.class)
                    {
                        if (req.getWaitBehavior() != CardRequest.NEWCARD || lastContent == null
                            || modified != lastModified || !Arrays.equals(content, lastContent))
                        {
                            lastContent = content;
                            lastModified = modified;
                            return new SmartCard(content);
                        }
                    }
                }
                catch (IOException e)
                {
                    // the card is being inserted or pulled; look again
                }
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    public CardService getCardService(Class clazz, boolean block) throws ClassNotFoundException
    {
        CardService s = CardServiceRegistry.getRegistry().getCardService(clazz, this);
        if (s == null) throw new ClassNotFoundException("no card service " + clazz.getName() + " for this card");
        return s;
    }

    CardChannel getChannel() { return theChannel; }
}
