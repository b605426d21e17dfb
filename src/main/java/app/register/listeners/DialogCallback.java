package app.register.listeners;

/**
 * What a ConfirmDialog reports its buttons to; DialogClickListener expects a FragmentAction.
 */
public interface DialogCallback {
}
