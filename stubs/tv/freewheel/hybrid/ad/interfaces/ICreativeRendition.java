// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): a creative rendition.
package tv.freewheel.hybrid.ad.interfaces;

public interface ICreativeRendition {
    double getDuration();
}
