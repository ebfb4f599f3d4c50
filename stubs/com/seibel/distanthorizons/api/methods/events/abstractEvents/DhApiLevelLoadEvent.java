/* Stand-in for Distant Horizons' level load event (not the real mod). */
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelLoadEvent {
	public abstract void onLevelLoad(DhApiEventParam<EventParam> event);

	public static final class EventParam {
		public final IDhApiLevelWrapper levelWrapper;

		public EventParam(IDhApiLevelWrapper levelWrapper) {
			this.levelWrapper = levelWrapper;
		}
	}
}
