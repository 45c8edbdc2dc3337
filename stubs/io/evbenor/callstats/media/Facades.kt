// Stand-in for the maker's call stats library: wraps a hive consumer or producer for reporting.
package io.evbenor.callstats.media

import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer

class ConsumerFacade(val isHive: Boolean, val consumer: HiveConsumer)

class ProducerFacade(val isHive: Boolean, val producer: HiveProducer)
