package opencard.core.service;

import java.util.ArrayList;
import java.util.List;

// Stands in for the OpenCard Framework's CardServiceRegistry: the registered factories (one per class).
public class CardServiceRegistry
{
    private static final CardServiceRegistry theRegistry = new CardServiceRegistry();
    private final List<CardServiceFactory> theFactories = new ArrayList<>();

    public static CardServiceRegistry getRegistry() { return theRegistry; }

    public synchronized void add(CardServiceFactory f)
    {
        for (CardServiceFactory g : theFactories)
        {
            if (g.getClass() == f.getClass()) return;
        }
        theFactories.add(f);
    }

    synchronized CardService getCardService(Class clazz, SmartCard card)
    {
        for (CardServiceFactory f : theFactories)
        {
            CardService s = f.getCardServiceInstance(clazz, card);
            if (s != null) return s;
        }
        return null;
    }
}
