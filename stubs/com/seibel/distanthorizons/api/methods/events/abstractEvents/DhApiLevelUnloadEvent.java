/* Stand-in for Distant Horizons' level unload event (not the real mod). */
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelUnloadEvent {
	public abstract void onLevelUnload(DhApiEventParam<EventParam> event);

	public static final class EventParam {
		public final IDhApiLevelWrapper levelWrapper;

		public EventParam(IDhApiLevelWrapper levelWrapper) {
			this.levelWrapper = levelWrapper;
		}
	}
}
