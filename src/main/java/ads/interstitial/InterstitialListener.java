package ads.interstitial;

/** Told when the interstitial's close button (or the view around it) is clicked. */
public interface InterstitialListener {

    void onCloseClicked();
}
