// Stand-in for the channel ad SDK's reward callback; the real SDK is not served by any registry.
package a.b.c;

public interface MiddleADCallBack {
    void ADreward(boolean Result);
}
