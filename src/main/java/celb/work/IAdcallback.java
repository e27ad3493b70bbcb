/*
 * Callback that receives a position name and a message, and shows that position.
 */
package celb.work;

public interface IAdcallback {
    void act(String pos, String msg);
}
