// Stand-in for the Google Mobile Ads SDK's drawable ids: the close icons, taken from the platform's drawables.
package adresources;

public final class AdDrawables {

    public static final int closeWhite = android.R.drawable.ic_menu_close_clear_cancel;
    public static final int closeBlack = android.R.drawable.ic_delete;

    private AdDrawables() {
    }
}
