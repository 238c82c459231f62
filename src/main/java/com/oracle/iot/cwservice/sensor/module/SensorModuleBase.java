package com.oracle.iot.cwservice.sensor.module;

import com.mbientlab.metawear.MetaWearBoard;
import com.oracle.iot.cwservice.service.OutputService;

/**
 * Looks the board module up once, at construction. Each reconnect builds new instances.
 */
abstract class SensorModuleBase<T extends MetaWearBoard.Module> implements SensorModule {

    final OutputService outputService;
    final MetaWearBoard mwBoard;
    protected final T module;

    SensorModuleBase(final OutputService outputService,
                     final MetaWearBoard mwBoard,
                     final Class<T> moduleClass) {
        this.outputService = outputService;
        this.mwBoard = mwBoard;
        this.module = mwBoard.getModule(moduleClass);

        // A missing module is only logged. module then stays null, and isAvailable tells
        // MetawearDevice not to configure, start or stop it.
        if (this.module == null) {
            outputService.logError("Unable to initialize " + moduleClass + " sensor module !!!");
        }
    }

    @Override
    public boolean isAvailable() {
        return module != null;
    }
}
