package app.client;

/** A store client; its sync engine stays null until the client is initialised. */
public class StoreClient {
    /**
     * Not set by the constructor, so it stays null until the client is initialised.
     */
    public SyncEngine syncEngine;
    public final LocalStore localStore;
    public final EventManager eventManager;

    public StoreClient(LocalStore localStore, EventManager eventManager) {
        this.localStore = localStore;
        this.eventManager = eventManager;
    }
}
