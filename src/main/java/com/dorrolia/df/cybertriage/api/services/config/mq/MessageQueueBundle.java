/*
 * Runs an embedded, non-persistent ActiveMQ broker inside the Dropwizard service and hands out
 * senders for broadcast events. run sets the broker's connector URL, purge schedule and topic
 * policies. It then registers this object with the lifecycle, so start and stop follow the server,
 * and builds the JMS ConnectionFactory that createSender uses. createSender therefore depends on
 * run having completed; until then the factory field is null.
 */
package com.dorrolia.df.cybertriage.api.services.config.mq;

import com.dorrolia.df.cybertriage.api.services.config.ServerConfiguration;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.mq.MQBroadcastEventSender;
import com.dorrolia.df.cybertriage.mq.MQSender;
import com.dorrolia.df.cybertriage.mq.MQSenderFactory;
import com.dorrolia.df.cybertriage.mq.SimpleConnectionFactory;

import io.dropwizard.ConfiguredBundle;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.FixedCountSubscriptionRecoveryPolicy;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.broker.region.policy.TimedSubscriptionRecoveryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueueBundle implements ConfiguredBundle<ServerConfiguration>, Managed {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final BrokerService broker = new BrokerService();

  private ConnectionFactory connectionFactory;


  @Override
  public void run(ServerConfiguration configuration, Environment environment) throws Exception {

    log.info("Setting up activeMq with brokerUrl {}", configuration.getActiveMQ().brokerUrl);

    // Messages are held only in memory, so a broker restart drops anything still queued.
    broker.setPersistent(false);

    // Checks for inactive destinations every 15 000 ms. With the five-minute inactivity timeout
    // set below, an unused topic is removed after about five minutes plus up to one 15-second
    // period.
    broker.setSchedulePeriodForDestinationPurge(15000);

    broker.setDestinationPolicy(getDestinationPolicy());

    broker.addConnector(configuration.getActiveMQ().brokerUrl);
    broker.setUseJmx(false);

    // The broker is only configured in run. Dropwizard starts and stops it by calling start and
    // stop on this registered object.
    environment.lifecycle().manage(this);

    // Built from the same ActiveMQ settings and kept for createSender.
    SimpleConnectionFactory scf = new SimpleConnectionFactory(configuration.getActiveMQ());
    connectionFactory = scf.getConnectionFactory();
  }


  @Override
  public void initialize(Bootstrap<?> bootstrap) {
  }

  @Override
  public void start() throws Exception {
    log.info("Starting activeMQ Broker");
    broker.start();
    // Blocks until the broker is up, so components started afterwards can connect to it.
    broker.waitUntilStarted();
  }

  @Override
  public void stop() throws Exception {
    log.info("Stopping activeMQ broker");
    broker.stop();
    // Blocks until shutdown completes before stop returns.
    broker.waitUntilStopped();
  }

  public MQSender<MQBroadcastEvent> createSender(boolean persistent) {
    // MQBroadcastEventSender's constructor serves as the factory. Each call builds a new sender
    // over the shared connection factory and passes null as the third argument.
    MQSenderFactory senderFac = MQBroadcastEventSender::new;
    MQSender<MQBroadcastEvent> sender = senderFac.create(
      connectionFactory, persistent, null);
    return sender;
  }


  /**
   * Builds two policy entries that both match every topic. The first removes idle topics and keeps
   * a fixed number of recent messages; the second replays recent traffic by time. How the two
   * entries combine for one topic follows ActiveMQ's PolicyMap matching.
   */
  private PolicyMap getDestinationPolicy() {
    PolicyMap policyMap = new PolicyMap();
    List<PolicyEntry> entries = new ArrayList<>();

    PolicyEntry policyEntry = new PolicyEntry();
    // '>' is ActiveMQ's wildcard for every destination name at any depth.
    policyEntry.setTopic(">");
    policyEntry.setGcInactiveDestinations(true);
    // 5 * 60 * 1000 = 300 000 ms, that is five minutes without activity before the topic may be
    // removed.
    policyEntry.setInactiveTimeoutBeforeGC(5 * 60 * 1000);

    // Keep a minimal cache for new subscribers
    FixedCountSubscriptionRecoveryPolicy fixedCountRecovery = new FixedCountSubscriptionRecoveryPolicy();
    // Up to 25 recent messages per topic are held for new subscribers.
    fixedCountRecovery.setMaximumSize(25);
    policyEntry.setSubscriptionRecoveryPolicy(fixedCountRecovery);

    entries.add(policyEntry);

    // Replay the last minute of traffic to new subscribers.
    PolicyEntry topicPolicyEntry = new PolicyEntry();
    topicPolicyEntry.setTopic(">");

    TimedSubscriptionRecoveryPolicy subscriptionRecoveryPolicy = new TimedSubscriptionRecoveryPolicy();
    // 60 * 1000 = 60 000 ms of messages are kept for replay.
    subscriptionRecoveryPolicy.setRecoverDuration(60 * 1000);
    topicPolicyEntry.setSubscriptionRecoveryPolicy(subscriptionRecoveryPolicy);
    entries.add(topicPolicyEntry);

    policyMap.setPolicyEntries(entries);
    return policyMap;
  }

}
