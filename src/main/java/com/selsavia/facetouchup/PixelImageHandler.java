/*
 * Receives pixel bytes read natively, called on the GL thread.
 */
package com.selsavia.facetouchup;

public interface PixelImageHandler {
    void HandleImageData(byte[] data);
}
