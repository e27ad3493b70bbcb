// Stand-in for the channel ad SDK's lifecycle and exit callback; the real SDK is not served by any registry.
package a.b.c;

public interface MiddleOnCallBack {
    void FiveOnSet(String m_value, boolean m_bRet);

    void ExitGame(boolean Result);
}
