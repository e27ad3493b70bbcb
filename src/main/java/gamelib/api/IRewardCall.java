/*
 * Receives whether a reward was granted, plus an extra string.
 */
package gamelib.api;

public interface IRewardCall {
    void onReward(boolean bReward, String ext);
}
