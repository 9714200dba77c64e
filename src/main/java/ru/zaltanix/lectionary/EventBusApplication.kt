/*
 * Installs the default EventBus with DefaultEventBusIndex when the application object is
 * constructed.
 */
package ru.zaltanix.lectionary

import androidx.multidex.MultiDexApplication

import org.greenrobot.eventbus.EventBus

class EventBusApplication : MultiDexApplication(){
	init {
		EventBus.builder()
			.addIndex(DefaultEventBusIndex())
			.installDefaultEventBus()
	}
}
