package actions;

/** The action behind a preference that the settings screen adds at run time. */
@FunctionalInterface
public interface ActionHandler {
    void handle();
}
