package ru.zenrenix.taxophone.fragments.dialogs;

/**
 * The client's comment to the order for the driver.
 */
public class AddCommentDialog extends InputDialog {

    /**
     * Told the comment the client wrote.
     */
    public interface Listener {
        default void onCommentEntered(String comment) {
        }
    }

    private Listener commentListener;

    public void setCommentListener(Listener commentListener) {
        this.commentListener = commentListener;
    }

    @Override
    protected int getTitle() {
        return ru.zenrenix.taxophone.R.string.comment_dialog_title;
    }

    @Override
    protected void onEntered(String text) {
        if (commentListener != null) {
            commentListener.onCommentEntered(text);
        }
    }
}
