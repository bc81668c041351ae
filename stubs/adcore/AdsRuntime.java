// Stand-in for the Google Mobile Ads SDK's runtime: its resource provider has no ad resources
// unless some are set.
package adcore;

import android.content.res.Resources;

public final class AdsRuntime {

    private static final ResourceProvider RESOURCE_PROVIDER = new ResourceProvider();

    private AdsRuntime() {
    }

    public static ResourceProvider getResourceProvider() {
        return RESOURCE_PROVIDER;
    }

    public static final class ResourceProvider {
        private volatile Resources resources;

        private ResourceProvider() {
        }

        /** The ad resources, null by default. */
        public Resources d() {
            return resources;
        }

        public void setResources(Resources resources) {
            this.resources = resources;
        }
    }
}
