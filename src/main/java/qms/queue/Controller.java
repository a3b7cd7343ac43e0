package qms.queue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import qms.group.Group;
import qms.group.Multicaster;
import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageFactory;
import qms.messages.MessageQueue;
import qms.messages.QueuesManager;
import qms.queue.actions.Action;
import qms.queue.actions.ActionListener;
import qms.queue.actions.AnswerLockRequestsAction;
import qms.queue.actions.BulkCopyAction;
import qms.queue.actions.DeleteMessageAction;
import qms.queue.actions.FreezeGroupAction;
import qms.queue.actions.InformNewNodeExistanceAction;
import qms.queue.actions.InformNodeBannedAction;
import qms.queue.actions.LockQueueAction;
import qms.queue.actions.PingGroupAction;
import qms.queue.actions.PostMessageAction;
import qms.queue.actions.SendWannaLeaveAction;
import qms.queue.actions.UnFreezeGroupAction;
import qms.queue.actions.UnlockQueueAction;
import qms.queue.actions.WaitingAction;
import qms.util.Logger;

/**
 * This Class is the controller of a node actions with checks group requests, message sending,
 * and so on. It also performs all operations runned by the user like banning a node
 * or leaving the group.
 * It uses several different Actions to accomplish particular tasks (like posting messages
 * locking queues, etc..)
 */
public class Controller implements Runnable, ActionListener {

    protected static Controller instance;
    /** this flag is used to change the behavior of debug calls */
    public final static boolean DEBUG = true;

    protected Multicaster multicast;
    protected Group nodes;
    protected QueuesManager queues;
    protected Vector actions; //of Action

    /**
     * Create a new instance of this class assigning given nodes group as group
     * knowledge (without checking any group request)
     */
    public static void createLocalInstance(Group nodes) {
        // Each call starts a new controller thread. The previous instance is replaced but not
        // stopped.
        instance = new Controller(nodes);

    }

    /**
     * This method returns the current local instance of Controller
     */
    public static Controller getLocalInstance() {
        return instance;
    }

    protected Thread life;
    protected volatile boolean stop;

    protected List freezed_messages; //of Message
    protected boolean freezed;

    /**
     * if the queue is freezen this method return true -- this is used to avoid
     * that some unexpected management messges could arrive and produce harmful
     * effects
     */
    public boolean isFreezed() {
        return freezed;
    }

    /**
     * If queue is freezen all received messages are stored waiting to be processed
     * This method returns the list of current freezen messages
     */
    public List getFreezedMessages() {
        // Returns a copy, so callers can iterate without affecting the pending list.
        return new Vector(freezed_messages);

    }
    /**
     * This method returs a list of Actions currently waiting to be executed
     * or currently being run
     */
    public List getActions() {
        synchronized(actions) {
            // The copy is taken under the vector lock, so callers can iterate it without holding
            // up the run loop.
            return new Vector(actions);
        }
    }

    /**
     * This method returns the Group object containing general group knowledge
     */
    public Group getGroup() {
        return nodes;
    }
    /**
     * This method returns the QueuesManager object
     */
    public QueuesManager getQueues() {
        return queues;
    }

    /**
     * This method returns the Multicaster object used to send messages
     */
    public Multicaster getMulticaster() {
        return multicast;
    }


    protected Controller(Group nodes) {
        multicast = new Multicaster(nodes);


        this.nodes = nodes;
        queues = new QueuesManager(nodes);
        actions = new Vector();
        freezed_messages = new Vector();
        freezed = false;
        stop=false;
        life = new Thread(this);
        life.setName("Node Controller life thread");
        life.setDaemon(true);
        // Every field is assigned before start(), so the new thread sees them initialised. As a
        // daemon thread it does not keep the JVM alive.
        life.start();

        //the following actions must exists just once for Controller object
        //so we add them here.
        addAction(new AnswerLockRequestsAction(this));
        addAction(new PingGroupAction(this));

    }


    /**
     * This method unfreezes the messages processing
     */
    public void unfreeze() {
        freezeQueueMessages(false);
    }

    /** set freezen the messages processing or let the process flows normally */
    protected synchronized void freezeQueueMessages(boolean freeze) {
        if (freeze) {
            freezed = true;
        }
        else {
            // Clearing the flag before draining is required: messageReceived below would otherwise
            // put each message straight back into this list while it is being iterated.
            freezed = false;

            Iterator i = freezed_messages.iterator();
            while(i.hasNext()) {
                Message m = (Message) i.next();
                // Each message is removed before it is redispatched, so a message whose processing
                // throws is not retried. Re-entering messageReceived's synchronized block is
                // allowed because this thread already holds the lock on this.
                i.remove();
                messageReceived(m);
            }
        }
    }

    /**
     * This method is used to register a new action to wait for getting it run
     */
    protected synchronized void addAction(Action action) {
        actions.add(action);
    }


    /** It returns true if the input messages is a group management message
     * that the controller can handle or not
    */
    protected boolean isGroupManagementMessage(Message cm) {
        String a = cm.getType();
        // group_node_added and group_ping are routed here, but dispatchGroupManagementMessage has
        // no branch for them, so they are only logged.
        return (a.equals("group_join_request") ||
        a.equals("group_node_added") ||
        a.equals("group_node_leave") ||
        a.equals("group_ping") ||
        a.equals("group_freeze") ||
        a.equals("group_ready") ||
        a.equals("group_node_exists") ||
        a.equals("group_bulk_copy_message"));
    }

    /**
     * This method begins the procedure to freeze all nodes
     * sending a group_freeze message
     */
    public void freezeGroup() {
        // freeze
        Message msg = new Message(Node.getLocalNode().getName(),
        Multicaster.ALL,
        QueuesManager.SYSTEM_QUEUE_ID,
        "group_freeze",
        "");
        // This only sends the request. The local node freezes when group_freeze comes back through
        // messageReceived.
        multicast.castMessage(msg);
    }

    /** This method is invoked to begin posting of a message. It schedules
     * all neccessary actions and then adds it to the list of ready ones
     */
    protected void scheduleMessagePosting(Message m) {
        //this message creates a new lock for current queue
        // it is ready, so it's enlisted
        String lockid = QueuesManager.createNewLockID();
        // The lock and the unlock share lockid, so the unlock releases exactly the lock this
        // posting acquired.
        UnlockQueueAction unlock = new UnlockQueueAction(m.getQueueId(),lockid, this);
        //when the post will finish we have to unlock queue

        //following action is not ready
        PostMessageAction distribute = new PostMessageAction(m, this, unlock);
        //when we obtain lock it must start
        LockQueueAction lock = new LockQueueAction(m.getQueueId(), lockid, this, distribute);
        // Each action gets the next one in the chain: lock starts distribute, distribute starts
        // unlock. All three are registered so the run loop steps each of them.
        addAction(lock);
        addAction(distribute);
        addAction(unlock);
    }

    /** This method is similar to the message post but performs deletion instead */
    protected void scheduleMessageDeletion(Message m) {
        String lockid = QueuesManager.createNewLockID();
        UnlockQueueAction unlock = new UnlockQueueAction(m.getQueueId(),lockid, this);
        // The body of the request is the id of the message to delete.
        DeleteMessageAction delete = new DeleteMessageAction(m.getQueueId(), m.getBody(), this, unlock);
        LockQueueAction lock = new LockQueueAction(m.getQueueId(), lockid, this, delete);
        addAction(lock);
        addAction(delete);
        addAction(unlock);
    }

    protected Message answerGetMessage(Message m) {
        MessageQueue q = queues.getQueue(m.getQueueId());
        // The body is the id of the requested message. If no message has that id, a failure
        // message addressed to the sender is returned instead.
        Message result = q.getMessage(m.getBody());
        if (result == null) {
            result = new Message("system", m.getSender(), m.getQueueId(), "failure", "Message " + m.getBody() + " does not exists");
        }
        return result;
    }
    protected Message answerListMessages(Message m) {
        MessageQueue q = queues.getQueue(m.getQueueId());
        Message result = new Message("system", m.getSender(), m.getQueueId(), "messages_list", "");
        StringBuffer ids= new StringBuffer();
        synchronized (q) { // a message may be added meanwhile
            Iterator i = q.getMessages().iterator();
            while (i.hasNext()) {
                Message ms = (Message) i.next();
                // Ids are separated by newlines, and each one ends with one. For example, ids a
                // and b give "a\nb\n", and an empty queue gives an empty body.
                ids.append(ms.getId() + "\n");
            }
        }
        result.setBody(ids.toString());
        return result;
    }

    /** This method is called when a user-request message like a message post
     * a message list request or so is received. It decides how to perform it
     * and returns a response message
     * @return if the request can be accomplished quickly or instantaneously
     * it returns the appropriate Message message. Otherwise it returns an
     * acknowledgement or a failure message
     */
    public Message userMessageReceived(Message m) {
        String type = m.getType();
        // For posts and deletes this "ok" only acknowledges that the work was scheduled, not that
        // it completed.
        Message response = new Message("system", m.getSender(), QueuesManager.SYSTEM_QUEUE_ID, "ok", "request received");
        if (type.equals("user_post_message")) {
            // This rewrites the type on the caller's own Message object before it is posted.
            m.setType("user_msg");
            scheduleMessagePosting(m);
            return response;
        }
        else if (type.equals("user_delete_message")) {
            scheduleMessageDeletion(m);
            return response;
        }
        else if (type.equals("user_get_message")) {
            return answerGetMessage(m);

        }
        else if (type.equals("user_list_messages")) {
            return answerListMessages(m);
        }
        else if (type.equals("user_delete_queue")) {
            //simply create a message to delete the queue.
            Message internal_delete_queue = new Message(Node.getLocalNode().getName(),
                    Multicaster.ALL,
                    QueuesManager.SYSTEM_QUEUE_ID,
                    "system_delete_queue",
                    m.getQueueId());
            // The message is addressed to SYSTEM_QUEUE_ID, so the lock taken here is on the system
            // queue. The id of the queue to delete travels in the body.
            scheduleMessagePosting(internal_delete_queue);
            return response;
        }
        else {
            response = new Message("system", m.getSender(), QueuesManager.SYSTEM_QUEUE_ID, "failure", "Bad request");
            return response;
        }

    }

    /**
     * This method is used when a messaged us received and needs to be processed
     * It must be called from outside by characters who needs to issue a message to
     * be processed in order to manage the controller
     */
    public void messageReceived(Message m) {
        Logger.log("Message received:" + m);


        // Group management messages skip the freeze check. This is what lets group_ready reach
        // freezeQueueMessages(false) while the node is frozen; if it were queued it would never be
        // released.
        if (isGroupManagementMessage(m)) {
            dispatchGroupManagementMessage(m);
        }
        else synchronized (this) {
            // checked under the lock of freezeQueueMessages, so that
            // unfreezing can't drain the list between the check and the add
            if (freezed) {
                // messages shall be confined in queue before processing
                freezed_messages.add(m);
            } else {
                // processes messages on queues
                if (isQueueManagementMessage(m)) {
                    dispatchQueueManagementMessage(m);
                } else //no macro conditions, a simple user request
                {
                    dispatchUserRequest(m);
                }
            }
        }
    }

    /**
     * This method creates a node from a join request message
     * @param m is the message received (sender name is name of
     * node and body is access point of the node
     */
    protected void scheduleNewNodeJoin(Message m) {
        // adds a group node if is ok
        //the new node is added to the list.
        try {
            String node_name = m.getSender();
            String node_sap = m.getBody();
            // The sender name becomes the node name and the body must be a URL. If it is
            // malformed, the error is logged and nothing is scheduled.
            URL url = new URL(node_sap);

            //1.1 we start a FreezAction not started yet
            //1.2 we freeze all (multicast control messages and queue processing)
            //1.3 we copy states of all active posting
            //1.5 we inform the node to already exists
            //1.6 unfreeze all queues waiting for start posting and start the issueing
            // this action start just after informing new node that all infos have beena registered
            Node newnode = new Node();
            newnode.setName(node_name);
            newnode.setAccessPoint(url);



            // Unfreeze ends the chain, so its waiting action does nothing. The order is freeze,
            // bulk copy, inform, unfreeze, each starting the next.
            UnFreezeGroupAction unfreeze = new UnFreezeGroupAction(this, new WaitingAction(){
                public void cancel() {

                }
                public void canStart() {

                }
            });
            InformNewNodeExistanceAction inform = new InformNewNodeExistanceAction(this, newnode, unfreeze);
            BulkCopyAction bulk_copy = new BulkCopyAction(this, newnode, inform);
            FreezeGroupAction freeze = new FreezeGroupAction(this, bulk_copy);
            addAction(freeze);
            addAction(bulk_copy);
            addAction(inform);
            addAction(unfreeze);


        } catch (MalformedURLException e) {
            //invalid url
            Logger.log("Impossibile aggiungere il nodo. Il suo Accessp Point non è corretto");
            Logger.log(e);
        }
    }

    protected void newNodeExists(Message m) {
        String node_name = m.getSender();
        String sap = m.getBody();
        try {
            URL url = new URL(sap);
            Node n = new Node();
            n.setName(node_name);
            n.setAccessPoint(url);
            nodes.add(n);
        } catch (MalformedURLException e) {
            Logger.log(e);
        }
    }

    /**
     * This method begin the procedure of banning: it removes the node from
     * local knowledge and schedules informing the other nodes
     */
    public void banNode(Node node) {
        Logger.log("System required me directly to ban " + node);
        if (node == null) {
            return;
        }

        //removes node from local group
        notifyNodeBanned(node);

        scheduleBanNode(node);

    }

    /** this method schedule an action that remove given node from known ones */
    protected void scheduleBanNode(Node node) {
        Logger.log("Scheduling Banning of node " + node);
        InformNodeBannedAction banner = new InformNodeBannedAction(this, node);
        addAction(banner);
    }

    /**
     * This method is invoked to notify system that we want to leave group
     * so the other nodes will have to be informed of this and remove the
     * correspondent node
     */
    public void leaveGroup() {
        Logger.log("Leaving group");
        SendWannaLeaveAction leaver = new SendWannaLeaveAction(this);
        addAction(leaver);
    }


    /** This method is called to notify this node that a
     * node is leaving the group
     */
    protected void notifyNodeBanned(Node n) {
        if (n == null) return;
        // we cannot remove us from group
        if (n != Node.getLocalNode()) {
            Logger.log("Removing "+n+" from group knowledge");
            nodes.remove(n);

            //it is wanted to remove node from any queue that have it locked
            Logger.log("Notifying queues");
            // The queues are notified after the group removal so they can drop locks held by the
            // removed node. The actions are notified last.
            queues.notifyNodeRemoved(n);

            //notifies active actions
            Logger.log("Notifying actions");
            synchronized(actions) {
                Iterator a = actions.iterator();
                while(a.hasNext()) {
                    Action action = (Action) a.next();
                    action.notifyNodeRemoved(n);
                }
            }
            Logger.log("Finished notifying..");
        }
    }
    /** Invoked when received a node leave message that bans a node
     * from the protocol
     */
    protected void nodeBanned(Message m) {
        Logger.log("Processing node_leave "+m);

        try {

            String node_name = m.getSender();
            String sap = m.getBody();
            URL url = new URL(sap);
            Node n = new Node();
            n.setName(node_name);
            n.setAccessPoint(url);

            notifyNodeBanned(n);


        } catch (MalformedURLException e) {
            Logger.log(e);
        }
    }
    /** Invoked when a message is received that we shall insert in a
     * queue without processing it and consider it as already posted
     *  body is the message itself
     */
    protected void bulkCopyMessage(Message m) {
        Logger.log("Received bulk copy msg");
        try {
            Message msg = MessageFactory.decodeMessage(m.getBody());
            Logger.log(msg);
            MessageQueue queue = queues.getQueue(msg.getQueueId());

            // A bulk-copied message goes straight into its queue, with no lock and no posting
            // round. If decoding fails, it is logged and dropped.
            queue.addMessage(msg);
            Logger.log("Saved");
        } catch (IOException io) {
            Logger.log("troubles decoding bulk copy msg\n" + m.getBody());
            Logger.log(io);
        }
    }

    /**
     * This method decides what to do with given message which is management
     * oriented and not requires normal work flow.
     */
    protected void dispatchGroupManagementMessage(Message m) {
        String type = m.getType();

        if (type.equals("group_freeze")) {
            freezeQueueMessages(true);
        }
        else if (type.equals("group_ready")) {
            freezeQueueMessages(false);
        }
        else if (type.equals("group_bulk_copy_message")) {
            bulkCopyMessage(m);
        }
        else if (type.equals("group_join_request")) {
            scheduleNewNodeJoin(m);
        }
        else if (type.equals("group_node_exists")) {
            newNodeExists(m);
        }
        else if (type.equals("group_node_leave")) {
            nodeBanned(m);
        }
        else {
            Logger.log("Trascuro il messaggio di gestione del gruppo " + m);
        }
    }

    /** This method decides how to dispatch the input messages in order to help
     * correctly running the protocol.
     * (e.q. find out which queue handler to send the message to..)
     */
    protected void dispatchQueueManagementMessage(Message m) {
        Logger.log("Accetto il messaggio di gestione di una coda " + m);
        MessageQueue queue = queues.getQueue(m.getQueueId());
        // Queue protocol messages are handed to their queue's stack and processed there, not here.
        queue.pushMessageOntoStack(m);
    }

    /** This method is used to dispatch user oriented request like message list or
     * similar
     */
    protected void dispatchUserRequest(Message m) {
        // Messages that are neither group nor queue management reach here only when unfrozen, and
        // they are only logged. User requests are answered through userMessageReceived instead.
        Logger.log("Trascuro il messaggio utente " + m);
    }

    /**
     * This method chack if we have to route giver message to a MessageQueue
     * object or not
     * It's type detemines routes and this method return true if this message
     * is a queue managemente one, false otherwise
     */
    protected boolean isQueueManagementMessage(Message cm) {
        String a = cm.getType();
        return (a.equals("queue_request_lock") ||
        a.equals("queue_agree_lock") ||
        a.equals("queue_unlock") ||
        a.equals("queue_delete_message") ||
        a.equals("queue_post_message"));
    }

    /** This method is used to stop the controller. It does not remove
     * actions cuyrrently scheduled.
     */
    public void stop() {
        // Scheduled actions stay in the list after the loop exits.
        stop = true;
    }

    public void run() {

        while(!stop) {
            try {
                // The whole pass holds the actions lock. Vector.add also locks on the vector, so
                // addAction from another thread waits until the pass ends, and notifyNodeBanned
                // waits the same way.
                synchronized(actions) {
                    Iterator i = actions.iterator();
                    while (i.hasNext()) {
                        Action a = (Action )i.next();
                        try {
                            // If runStep throws, isFinished is not checked and the action stays in
                            // the list, so it is stepped again on the next pass.
                            a.runStep();
                            if (a.isFinished()) {
                                i.remove();
                            }
                        } catch (Throwable t) {
                            Logger.log("Exception while handling action:"+a);
                            Logger.log(t);
                        }
                    }
                } // synchronized

                try {
                    // stop is volatile and is never followed by an interrupt, so the loop ends
                    // within one pass plus this 10 ms pause.
                    Thread.sleep(10);
                } catch (InterruptedException ie) {}
            } catch (Throwable t) {
                // don't crash e.g. if a listener throws an exception
                Logger.log(t);
            }
        }
    }

    public void actionFinished(Action action) {

    }





    /** this method is called at the beginning of system life to join
     * the group specifyed by given string
     * It send a join request
     * join request is a message that is sent to the node it want to join
     */
    public void requestJoin(String sap) throws MalformedURLException {
        // Parsing first means a malformed access point throws before the node freezes, so a bad
        // argument never leaves it frozen.
        URL url = new URL(sap);
        //we begin a frozen state until we are ok with all data.
        freezeQueueMessages(true);

        //we now use the multicast in order to send a join message
        Node tmp = new Node();

        // The contacted node's name is not known yet, so only its access point matters for
        // delivery. The body carries our access point, which scheduleNewNodeJoin reads as the new
        // node's URL.
        tmp.setName("unknown");
        tmp.setAccessPoint(url);
        Message request = new Message(Node.getLocalNode().getName(),
        tmp.getName(),
        QueuesManager.GROUP_QUEUE_ID,
        "group_join_request",
        Node.getLocalNode().getAccessPoint().toString());
        //the operation does not require to be synchronous
        //so we can simply send it and wait for the response
        multicast.castMessage(request, tmp);
    }

}
