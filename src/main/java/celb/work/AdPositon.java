package celb.work;

/**
 * One ad position. It can show while its ad is not on screen.
 */
public class AdPositon {

    private boolean mShowing;

    public boolean canShow() {
        return !mShowing;
    }

    public void setShowing(boolean showing) {
        mShowing = showing;
    }
}
