/*
 * Holds style names as compile-time int constants, so their values are copied into each class that
 * reads them.
 */
package unnamed;

public final class StyleRes {
    public static final int TextAppearance_Compat_Notification = 2131558638;
    public static final int TextAppearance_Compat_Notification_Info = 2131558639;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131558640;
    public static final int TextAppearance_Compat_Notification_Time = 2131558641;
    public static final int TextAppearance_Compat_Notification_Title = 2131558642;
    /**
     * Jumps from 2131558642 to 2131558747, skipping 104 values; the three Widget constants are
     * consecutive.
     */
    public static final int Widget_Compat_NotificationActionContainer = 2131558747;
    public static final int Widget_Compat_NotificationActionText = 2131558748;
    public static final int Widget_Support_CoordinatorLayout = 2131558749;
}
