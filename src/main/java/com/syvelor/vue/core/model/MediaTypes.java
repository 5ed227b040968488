/*
 * Groups three enums that map strings from an API onto typed constants. Each constant stores its
 * API string, and each fromApiValue scans values() for a case-insensitive match, falling back to a
 * default constant instead of throwing on unknown input.
 */
package com.syvelor.vue.core.model;

public class MediaTypes {
    
    
    
    public enum AdScope {
        None("none"),
        National("national"),
        Local("local"),
        Both("both");
        
        private final String apiValue;
        
        AdScope(String value) {
            this.apiValue = value;
        }
        
        /**
         * A null or unmatched value returns None, since equalsIgnoreCase is false for null; for
         * example "LOCAL" maps to Local.
         */
        public static AdScope fromApiValue(String value) {
            AdScope[] values = AdScope.values();
            
            for (AdScope scope : values) {
                if (scope.apiValue.equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            
            return None;
        }
    }
    
    public enum AdProvider {
        
        None("none"),
        Freewheel("freewheel"),
        Mlb("mlbam"),
        Dfp_live("dfp_live"),
        Dfp_vod("dfp_vod");
        
        public final String apiValue;
        
        AdProvider(String value) {
            this.apiValue = value;
        }
        
        /**
         * Same lookup as AdScope: "MLBAM" yields Mlb, and anything unrecognized yields None.
         */
        public static AdProvider fromApiValue(String value) {
            AdProvider[] values = AdProvider.values();
            
            for (AdProvider p : values) {
                if (p.apiValue.equalsIgnoreCase(value)) {
                    return p;
                }
            }
            
            return None;
        }
    }
    
    public enum StreamType {
        
        LIVE("LIVE"),
        VOD("VOD"),
        DVR("DVR"),
        CATCHUP("CATCHUP"),
        
        UNKNOWN("UNKNOWN");
        
        private final String apiValue;
        
        StreamType(String value) {
            this.apiValue = value;
        }
        
        /**
         * Unmatched or null input yields UNKNOWN, so callers never get null from this lookup.
         */
        public static StreamType fromApiValue(String value) {
            StreamType[] values = StreamType.values();
            
            for (StreamType a : values) {
                if (a.apiValue.equalsIgnoreCase(value)) {
                    return a;
                }
            }
            
            return UNKNOWN;
        }
    }
}
