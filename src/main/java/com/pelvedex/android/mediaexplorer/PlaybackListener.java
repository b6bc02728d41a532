/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package com.pelvedex.android.mediaexplorer;

public interface PlaybackListener {

}
