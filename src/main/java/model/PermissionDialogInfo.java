package model;

/**
 * What the permission dialog says: its title, its message and the text of its action button.
 */
public class PermissionDialogInfo<T extends CharSequence, M extends CharSequence, A extends CharSequence> {

    private final T title;
    private final M message;
    private final A actionText;

    public PermissionDialogInfo(T title, M message, A actionText) {
        this.title = title;
        this.message = message;
        this.actionText = actionText;
    }

    public T getTitle() {
        return title;
    }

    public M getMessage() {
        return message;
    }

    public A getActionText() {
        return actionText;
    }
}
