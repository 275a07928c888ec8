package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.{Materializer, OverflowStrategy, QueueOfferResult}
import org.apache.pekko.stream.scaladsl.{BroadcastHub, Keep, Sink, Source}

import java.util.UUID
import scala.concurrent.duration.*

/**
 * Delivers each activity's notifications to the user they belong to. Every notification is sent
 * with the public key of its user; each subscriber (one per open events stream) receives those
 * of its own key, from the moment it subscribed.
 *
 * A subscriber that reads too slowly loses its oldest undelivered notifications rather than
 * holding back the others.
 */
final class ChatNotifier()(using materializer: Materializer) extends LazyLogging:

  private val BufferSize = 1024

  private val (queue, hub) =
    Source.queue[(String, ChatNotification)](BufferSize)
      .toMat(BroadcastHub.sink[(String, ChatNotification)](bufferSize = 256))(Keep.both)
      .run()

  // The hub holds elements back while it has no subscriber; this one keeps it flowing when no
  // events stream is open.
  hub.runWith(Sink.ignore)

  def send(notification: ChatNotification, publicKey: String): Unit =
    queue.offer(publicKey -> notification) match
      case QueueOfferResult.Enqueued => ()
      case other =>
        logger.warn("Notification {} for activity {} not delivered: {}", ChatNotification.eventType(notification),
          notification.activityId, other)

  /**
   * An actor, named `name` and a random suffix, that sends each notification it gets to
   * `publicKey`, whatever the notification contains. It goes away once it has heard nothing for
   * AdapterIdleTimeout, so one made for a chat that is refused, or whose activity is over, goes too.
   */
  def adapter(publicKey: String, name: String)(using system: ActorSystem[?]): ActorRef[ChatNotification] =
    system.systemActorOf(
      Behaviors.setup[Any] { context =>
        context.setReceiveTimeout(ChatNotifier.AdapterIdleTimeout, ChatNotifier.AdapterIdle)
        Behaviors.receiveMessage {
          case notification: ChatNotification =>
            send(notification, publicKey)
            Behaviors.same
          case _ =>
            Behaviors.stopped
        }
      }.narrow[ChatNotification],
      s"$name-${UUID.randomUUID()}"
    )

  /** The notifications sent for this public key from now on. */
  def subscribe(publicKey: String): Source[ChatNotification, NotUsed] =
    hub
      .collect { case (key, notification) if key == publicKey => notification }
      .buffer(BufferSize, OverflowStrategy.dropHead)

object ChatNotifier:
  /** A notification adapter that hears nothing for this long goes away. */
  private val AdapterIdleTimeout = 30.minutes
  private case object AdapterIdle
