/*
 * Common base whose package-private abstract release means that concrete overlays must be declared
 * in this package.
 */
package map.overlay;

public abstract class Overlay {
    
    abstract void release();

}
