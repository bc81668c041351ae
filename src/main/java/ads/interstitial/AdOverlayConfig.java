package ads.interstitial;

/** Size and padding of the interstitial's close button, all in dp. */
public class AdOverlayConfig {

    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;
    public int size;
}
