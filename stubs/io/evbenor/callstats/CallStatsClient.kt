// Stand-in for the maker's call stats library: keeps what was registered instead of reporting it.
package io.evbenor.callstats

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade

class CallStatsClient {
    val consumersOnTransportClose = mutableListOf<ConsumerFacade>()
    val producersOnTransportClose = mutableListOf<ProducerFacade>()

    fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) {
        consumersOnTransportClose.add(consumer)
    }

    fun registerProducerListenerOnTransportClose(producer: ProducerFacade) {
        producersOnTransportClose.add(producer)
    }
}
