// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): an ad instance.
package tv.freewheel.hybrid.ad.interfaces;

public interface IAdInstance {
    ICreativeRendition getActiveCreativeRendition();
}
