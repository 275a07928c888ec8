/*
 * Runs a Discord bridge when a bot token is configured. start builds the REST client and two
 * system actors, then fetches the gateway URL in the background and tells the gateway to connect.
 * The bridge actor subscribes to the gateway's dispatch events, keeps the bot's own user id, and
 * turns each user message into a chat. First it resolves the author through SessionManager, then
 * finds or creates the channel's conversation in ConversationStore, then asks the conversation
 * manager to process the chat. When an ActivityCompleted notification arrives for a bridged
 * conversation, the answer is posted back to the channel in order, in parts of at most 2000
 * characters.
 */
package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.util.Timeout
import unnamed.GatewayMessages.*

import java.nio.file.Path
import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The chat bridges of the program: the Discord gateway and the actor that turns the messages of a
 * Discord channel into chats and posts the answers back. Both exist only when a bot token is set.
 */
final class BridgeManager(
  val discordGateway: Option[ActorRef[GatewayEvent]],
  val discordBridge: Option[ActorRef[BridgeManager.Command]]
)

object BridgeManager extends LazyLogging:

  /** The channel type of Discord conversations in the bridge map and in their ConversationSource. */
  val DiscordChannelType = "discord"

  // Discord refuses a message longer than this, so longer answers are posted in parts.
  private val MaxDiscordMessageLength = 2000
  /**
   * This timeout covers the SessionManager asks in resolveUser and the ctx.ask to the conversation
   * manager.
   */
  private given askTimeout: Timeout = Timeout(30.seconds)

  final case class DiscordSettings(token: Option[String], apiBaseUrl: String)

  object DiscordSettings:
    private val TokenPath = "hefty.bridges.discord.token"
    private val ApiBaseUrlPath = "hefty.bridges.discord.api-base-url"
    private val DefaultApiBaseUrl = "https://discord.com/api/v10"

    /**
     * The token is trimmed, and a blank token counts as absent: "  " gives None, which turns the
     * bridge off. The API base URL falls back to the Discord v10 default when its path is missing.
     */
    def fromConfig(config: Config): DiscordSettings =
      DiscordSettings(
        token = if config.hasPath(TokenPath) then Option(config.getString(TokenPath)).map(_.trim).filter(_.nonEmpty) else None,
        apiBaseUrl = if config.hasPath(ApiBaseUrlPath) then config.getString(ApiBaseUrlPath) else DefaultApiBaseUrl
      )

  /**
   * Every Command case is private, so only the message adapters and pipeToSelf inside this object
   * can create messages for the bridge actor.
   */
  sealed trait Command
  private final case class GatewayDispatch(event: OutboundEvents) extends Command
  private final case class ChatNotified(notification: ChatNotification) extends Command
  /**
   * Carries the result of resolveUser: Success(None) means the author has no linked account, and
   * Failure means the lookup itself failed.
   */
  private final case class AuthorResolved(message: ChannelMessage, user: Try[Option[ChatUser]]) extends Command
  /**
   * Keeps the channel and conversation only so that failures can be logged. The answer text
   * arrives separately, through ActivityCompleted.
   */
  private final case class ChatAnswered(channelId: String, conversationId: String, result: Try[ConversationMessages.ChatResult])
    extends Command

  private final case class ChannelMessage(channelId: String, authorId: String, content: String)
  /**
   * Everything ProcessChat needs about the author: the account key, the roles, the custom role
   * config and the priority.
   */
  private final case class ChatUser(publicKey: String, roles: Set[Role], customRoleConfig: Option[CustomRoleConfig], priority: Int)

  /**
   * With a token: creates the gateway and the bridge actor, subscribes the bridge to the gateway's
   * dispatch events, fetches the gateway URL and connects. Without one: no connection is made.
   */
  def start(
    settings: DiscordSettings,
    sessionManager: ActorRef[SessionManager.Command],
    conversationManager: ActorRef[ConversationMessages.Message],
    store: ConversationStore,
    dataDir: Path,
    singleUserMode: Boolean
  )(using system: ActorSystem[?], ec: ExecutionContext): BridgeManager =
    // Without a token, neither actor is created and both options are None.
    settings.token match
      case None =>
        logger.info("Discord bridge off: no bot token set")
        BridgeManager(None, None)
      case Some(token) =>
        val client = new GatewayBotClient(settings.apiBaseUrl, token)
        // These are system actors with fixed names, so start can succeed with a token only once
        // per ActorSystem.
        val gateway = system.systemActorOf(DiscordGateway.createBehavior(token, client), "discord-gateway")
        val bridge = system.systemActorOf(
          discordBridge(gateway, client, sessionManager, conversationManager, store, dataDir, singleUserMode),
          "bridge-manager"
        )
        // The lookup runs asynchronously, so start returns before any connection exists. A failed
        // lookup, or a reply without a "url" string, is only logged and is not retried here.
        client.getGatewayBot().onComplete {
          case Success(json) =>
            json.hcursor.get[String]("url").toOption match
              case Some(url) =>
                logger.info("Discord bridge connecting to the gateway")
                gateway ! ConnectRequest(url)
              case None =>
                logger.error("Discord gateway lookup returned no url; the bridge stays disconnected")
          case Failure(e) =>
            logger.error("Discord gateway lookup failed; the bridge stays disconnected: {}", e.getMessage)
        }
        BridgeManager(Some(gateway), Some(bridge))

  private def discordBridge(
    gateway: ActorRef[GatewayEvent],
    client: GatewayBotClient,
    sessionManager: ActorRef[SessionManager.Command],
    conversationManager: ActorRef[ConversationMessages.Message],
    store: ConversationStore,
    dataDir: Path,
    singleUserMode: Boolean
  )(using system: ActorSystem[?], ec: ExecutionContext): Behavior[Command] =
    Behaviors.setup { ctx =>
      // Every gateway OutboundEvents reaches this actor wrapped as GatewayDispatch.
      gateway ! SubscribeRequest(ctx.messageAdapter[OutboundEvents](GatewayDispatch(_)))
      // This adapter is passed in every ProcessChat, so the chat's notifications come back here as
      // ChatNotified.
      val notifications = ctx.messageAdapter[ChatNotification](ChatNotified(_))

      // In single-user mode every Discord author maps to the one fixed account key. Otherwise the
      // author id is looked up as a "discord" account: not found gives None, and a failure reply
      // becomes a failed Future.
      def resolveUser(authorId: String): Future[Option[ChatUser]] =
        val publicKey: Future[Option[String]] =
          if singleUserMode then Future.successful(Some(SessionManager.SingleUserPublicKey))
          else
            sessionManager
              .ask[SessionManager.ResolveByAccountResult](replyTo => SessionManager.ResolveByAccount(DiscordChannelType, authorId, replyTo))
              .map {
                case SessionManager.ResolveByAccountSuccess(key) => Some(key)
                case SessionManager.ResolveByAccountNotFound => None
                case SessionManager.ResolveByAccountFailure(error) => throw new RuntimeException(error)
              }
        publicKey.flatMap {
          case None => Future.successful(None)
          case Some(key) =>
            sessionManager
              .ask[SessionManager.GetUserRolesResult](replyTo => SessionManager.GetUserRoles(key, replyTo))
              .map {
                case SessionManager.GetUserRolesSuccess(roles, customRoleConfig, priority) =>
                  Some(ChatUser(key, roles, customRoleConfig, priority))
                // Any reply other than success falls back to no roles, no custom config and
                // priority 1, so a role lookup problem does not drop the message.
                case _ => Some(ChatUser(key, Set.empty, None, 1))
              }
        }

      // conversationsToChannels: where the answer of each bridged conversation goes.
      def running(botUserId: Option[String], conversationsToChannels: Map[String, String]): Behavior[Command] =
        Behaviors.receiveMessage {
          // READY data carries the bot's id at user.id; if that field is missing, the earlier id
          // is kept. With id "42", later messages whose author id is "42" are ignored.
          case GatewayDispatch(OutboundEvents(GatewayConstants.readyEventType, _, data)) =>
            val botId = data.hcursor.downField("user").get[String]("id").toOption
            logger.info("Discord bridge ready as bot user {}", botId.getOrElse("unknown"))
            running(botId.orElse(botUserId), conversationsToChannels)

          case GatewayDispatch(OutboundEvents(GatewayConstants.messageCreateEventType, _, data)) =>
            channelMessage(data, botUserId).foreach { message =>
              // User resolution runs off the actor, and pipeToSelf brings its result back as
              // AuthorResolved, so the state changes only inside message handling.
              ctx.pipeToSelf(resolveUser(message.authorId))(AuthorResolved(message, _))
            }
            Behaviors.same

          case GatewayDispatch(_) =>
            Behaviors.same

          case AuthorResolved(message, Success(Some(user))) =>
            // startChat runs on the actor thread, calling the store synchronously.
            startChat(message, user) match
              case Success(conversation) =>
                ctx.ask[ConversationMessages.Message, ConversationMessages.ChatResult](
                  conversationManager,
                  replyTo =>
                    ConversationMessages.ProcessChat(
                      conversation.sessionId, user.publicKey,
                      ChatRequest(message = message.content, conversationId = Some(conversation.id)),
                      notifications, replyTo, false, user.roles, user.customRoleConfig, None, None, user.priority
                    )
                )(ChatAnswered(message.channelId, conversation.id, _))
                // The channel is recorded when the chat is sent, so the later ActivityCompleted
                // can find where to post the answer.
                running(botUserId, conversationsToChannels.updated(conversation.id, message.channelId))
              case Failure(e) =>
                // A store error drops the message after logging it; nothing is posted to Discord.
                logger.warn("Discord message in channel {} not taken: {}", message.channelId, e.getMessage)
                Behaviors.same

          case AuthorResolved(message, Success(None)) =>
            logger.info("Discord user {} is not linked to an account; message ignored", message.authorId)
            Behaviors.same

          case AuthorResolved(message, Failure(e)) =>
            logger.warn("Could not resolve Discord user {}: {}", message.authorId, e.getMessage)
            Behaviors.same

          // A failed chat is logged only; the Discord channel gets no reply.
          case ChatAnswered(channelId, conversationId, Success(ConversationMessages.ChatFailure(error))) =>
            logger.warn("Chat from Discord channel {} (conversation {}) failed: {}", channelId, conversationId, error)
            Behaviors.same

          case ChatAnswered(channelId, conversationId, Failure(e)) =>
            logger.warn("Chat from Discord channel {} (conversation {}) failed: {}", channelId, conversationId, e.getMessage)
            Behaviors.same

          // A successful ChatResult needs no action, because the answer is posted when
          // ActivityCompleted arrives.
          case ChatAnswered(_, _, _) =>
            Behaviors.same

          case ChatNotified(completed: ActivityCompleted) =>
            // The map starts empty, so only conversations this actor has sent a chat for since it
            // started get their answers posted; answers for any other conversation are ignored.
            conversationsToChannels.get(completed.conversationId).foreach { channelId =>
              postAnswer(client, channelId, completed.response)
            }
            Behaviors.same

          case ChatNotified(_) =>
            Behaviors.same
        }

      /**
       * The channel's conversation from the bridge map, or a new one with a Discord source. A
       * mapped conversation that is gone or belongs to another user is replaced by a new one.
       */
      def startChat(message: ChannelMessage, user: ChatUser): Try[Conversation] =
        // A bridge entry whose conversation can no longer be found yields None and leads to a new
        // conversation.
        store.findConversationIdByBridge(DiscordChannelType, message.channelId)
          .flatMap {
            case Some(id) => store.findConversation(id)
            case None => Success(None)
          }
          .flatMap {
            // A conversation is reused only by the user who owns it. When another user writes in
            // the channel, a new conversation is created and bridged for that user.
            case Some(conversation) if conversation.publicKey == user.publicKey => Success(conversation)
            case _ =>
              val now = Instant.now()
              val conversation = Conversation(
                id = Ids.newId(),
                sessionId = s"$DiscordChannelType:${message.channelId}",
                publicKey = user.publicKey,
                title = s"Discord channel ${message.channelId}",
                status = ConversationStatus.Idle,
                createdAt = now,
                updatedAt = now,
                activityCount = 0,
                tokenEstimate = 0,
                source = Some(ConversationSource(channelType = DiscordChannelType, externalThreadId = message.channelId))
              )
              // The conversation is saved before its bridge entry. If either save fails, the whole
              // Try fails and the message is dropped.
              for
                _ <- store.saveConversation(conversation)
                _ <- store.saveBridge(DiscordChannelType, message.channelId, conversation.id, user.publicKey)
              yield
                // As for a conversation the chat creates, a directory failure is only logged.
                ConversationFiles.createDirectory(dataDir, conversation.title, conversation.id).failed.foreach { e =>
                  logger.warn("Failed to create conversation directory: {}", e.getMessage)
                }
                logger.info("Discord channel {} bridged to new conversation {}", message.channelId, conversation.id)
                conversation
          }

      running(None, Map.empty)
    }

  /** A MESSAGE_CREATE with text from a user; messages of the bot itself, or of any bot, give None. */
  private def channelMessage(data: Json, botUserId: Option[String]): Option[ChannelMessage] =
    // All three fields are required. Content is trimmed, so a message of only spaces gives None,
    // and a missing author.bot counts as false.
    val cursor = data.hcursor
    val author = cursor.downField("author")
    for
      channelId <- cursor.get[String]("channel_id").toOption
      authorId <- author.get[String]("id").toOption
      // Skipping the bot's own posts and every other bot's posts keeps the answers the bridge
      // writes from coming back as new chats.
      if !botUserId.contains(authorId) && !author.get[Boolean]("bot").getOrElse(false)
      content <- cursor.get[String]("content").toOption.map(_.trim)
      if content.nonEmpty
    yield ChannelMessage(channelId, authorId, content)

  private def postAnswer(client: GatewayBotClient, channelId: String, answer: String)(using ExecutionContext): Unit =
    // A 4500-character answer is posted as parts of 2000, 2000 and 500. Each part waits for the
    // one before it, and a failed part stops the rest. An empty answer posts nothing yet still
    // logs success.
    answer.grouped(MaxDiscordMessageLength).foldLeft(Future.unit) { (previous, part) =>
      previous.flatMap(_ => client.createMessage(channelId, part).map(_ => ()))
    }.onComplete {
      case Success(_) => logger.debug("Answer posted to Discord channel {}", channelId)
      case Failure(e) => logger.warn("Posting the answer to Discord channel {} failed: {}", channelId, e.getMessage)
    }
