package unnamed;

/**
 * Stand-in for the SMS billing service's game base class, which the service's own library
 * provides on the phone. The service reads the game through a subclass (GameFacade); this
 * stand-in needs nothing from it and calls none of its methods.
 */
public abstract class GameBase {
}
