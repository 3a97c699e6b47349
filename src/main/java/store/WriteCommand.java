package store;

/** One command of a write batch; a command missing its type or path fails the batch. */
public class WriteCommand {
    public final WriteType type;
    public final String path;
    public final Object data;
    public final DocumentOption options;

    /**
     * Stores the arguments unchecked, so a null type or path fails only when the batch runs.
     */
    public WriteCommand(WriteType type, String path, Object data, DocumentOption options) {
        this.type = type;
        this.path = path;
        this.data = data;
        this.options = options;
    }
}
