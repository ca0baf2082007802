/*
 * Presents a SupportSubMenu as a platform SubMenu by forwarding header, icon and item calls to the
 * menu that the constructor passes up to MenuWrapper. The setters return this wrapper, not the
 * wrapped menu's return value, so chained calls keep going through the wrapper.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.internal.view.SupportSubMenu;

public class SubMenuWrapper extends MenuWrapper implements SubMenu {
    public SubMenuWrapper(final Context context, final SupportSubMenu subMenu) {
        super(context, subMenu);
    }

    public SupportSubMenu getWrappedMenu() {
        // Casts wrappedObject back to SupportSubMenu; if the field holds any other type, each
        // forwarding method throws ClassCastException.
        return (SupportSubMenu) wrappedObject;
    }

    @Override
    public void clearHeader() {
        // Removes the header icon, title and view in one call on the wrapped menu.
        this.getWrappedMenu().clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The item is passed through getMenuItemWrapper, which returns the wrapped menu's own
        // item.
        return this.getMenuItemWrapper(this.getWrappedMenu().getItem());
    }

    @Override
    public SubMenu setHeaderIcon(final int iconRes) {
        this.getWrappedMenu().setHeaderIcon(iconRes);
        // Returns this instead of the wrapped menu's result, so a chain such as
        // setHeaderIcon(...).setHeaderTitle(...) stays on the wrapper; every setter below does the
        // same.
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(final Drawable headerIcon) {
        this.getWrappedMenu().setHeaderIcon(headerIcon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(final int titleRes) {
        this.getWrappedMenu().setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(final CharSequence headerTitle) {
        this.getWrappedMenu().setHeaderTitle(headerTitle);
        return this;
    }

    @Override
    public SubMenu setHeaderView(final View headerView) {
        this.getWrappedMenu().setHeaderView(headerView);
        return this;
    }

    @Override
    public SubMenu setIcon(final int iconRes) {
        // Changes the icon of the item that opens this submenu, not the header icon set by
        // setHeaderIcon.
        this.getWrappedMenu().setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(final Drawable icon) {
        this.getWrappedMenu().setIcon(icon);
        return this;
    }
}
