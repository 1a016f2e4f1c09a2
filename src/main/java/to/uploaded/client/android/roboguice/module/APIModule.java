/*
 * Guice bindings that inject APIClient wherever IAPIClient is requested and make the Otto Bus a
 * singleton, so all publishers and subscribers share one bus.
 */
package to.uploaded.client.android.roboguice.module;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.squareup.otto.Bus;

import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.APIClient;

public class APIModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(IAPIClient.class).to(APIClient.class);
		bind(Bus.class).in(Singleton.class);
	}
}
