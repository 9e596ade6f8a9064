package opencard.core.event;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class EventGenerator
{
    public static EventGenerator getGenerator() { return new EventGenerator(); }
}
