package src;

/** The player profile that menu item 139 would show; no menu adds that item. */
public interface PlayerProfile {
    String getName();

    boolean isEnabled();

    boolean isVerified();
}
