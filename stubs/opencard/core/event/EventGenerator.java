package opencard.core.event;

// Stands in for the OpenCard Framework's EventGenerator (only the member TokenAgent calls).
public class EventGenerator
{
    private static final EventGenerator theGenerator = new EventGenerator();

    public static EventGenerator getGenerator() { return theGenerator; }
}
