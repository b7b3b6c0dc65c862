// Stand-in for vivo's push SDK listener (not served).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
