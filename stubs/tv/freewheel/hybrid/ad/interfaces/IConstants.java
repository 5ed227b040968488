// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): event and capability names.
package tv.freewheel.hybrid.ad.interfaces;

/**
 * Declares only the names the stub uses; the SDK's IConstants has many more.
 */
public interface IConstants {
    String EVENT_AD_CLICK();
    String EVENT_AD_QUARTILE();
    String EVENT_AD_FIRST_QUARTILE();
    String EVENT_AD_MIDPOINT();
    String EVENT_AD_THIRD_QUARTILE();
    String EVENT_AD_COMPLETE();
    String EVENT_AD_LOADED();
    String EVENT_AD_STARTED();
    String EVENT_AD_STOPPED();
    String EVENT_PROGRESS_UPDATE();
    String INFO_KEY_MODULE_TYPE();
    String MODULE_TYPE_RENDERER();
    String TIME_POSITION_STRING();
    int CAPABILITY_STATUS_ON();
    int CAPABILITY_STATUS_OFF();
}
