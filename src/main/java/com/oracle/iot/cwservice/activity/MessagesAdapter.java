package com.oracle.iot.cwservice.activity;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.output.Message;

import java.util.List;

/**
 * Adapts {@link Message}s to a {@link android.support.v7.widget.RecyclerView}.
 */
public final class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    
    /**
     * This class acts as the view-holder for the messages adaptor.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * View showing the current message text.
         */
        final TextView msgTextView;
        
        /**
         * View showing the current message date.
         */
        final TextView msgDateView;

        /**
         * Creates a view holder.
         * @param itemView the item view.
         */
        public ViewHolder(View itemView) 
        {
            super(itemView);
            msgDateView = (TextView) itemView.findViewById(R.id.message_date);
            msgTextView = (TextView) itemView.findViewById(R.id.message_text);
        }
    }

    /**
     * The message printer.
     */
    private final class MessagePrinter implements Message.Processor {
        /**
         * Holds the views to which to print the messages.
         */
        private final ViewHolder viewHolder;
        
        /**
         * Creates a new message printer.
         * 
         * @param viewHolder hold the views to which to print the messages
         */
        MessagePrinter(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * Prints the information message. 
         * 
         * @param infoMessage information message to print
         */
        @Override
        public void process(Message.Info infoMessage) {
            print(infoMessage, infoMessageColor);
        }

        /**
         * Prints the error message. 
         * 
         * @param errorMessage error message to print
         */
        @Override
        public void process(Message.Error errorMessage) {
            print(errorMessage, errorMessageColor);
        }

        /**
         * Prints the message using the specified color. 
         * 
         * @param msg message to print
         * @param color message color
         */
        private void print(Message msg, int color) {
            String date = DateUtils.formatDateTime(applicationContext,
                    msg.getTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
            // The time is shown without a date, formatted for the device locale, followed by ": ".
            viewHolder.msgDateView.setText(date + ": ");
            viewHolder.msgTextView.setText(msg.getText());
            // Colors are set on every bind since a recycled holder keeps the previous message's
            // color.
            viewHolder.msgDateView.setTextColor(color);
            viewHolder.msgTextView.setTextColor(color);
        }
    }
    
    /**
     * Application context.
     */
    private final Context applicationContext;

    /**
     * Messages use a circular list. This array contains the entire list but only
     * a fragment of the list is curently displayed.
     */
    private final Message[] messages;
    
    /**
     * The maximum number of messages to display
     */
    private final int maxMessages;
    
    /**
     * Inflates view objects to show a message in the list view.
     */
    private final LayoutInflater layoutInflater;

    /**
     * The index in the messages array of the message displayed first
     * in the scroll view.
     */
    private int msgOffset;
    
    /**
     * The number of messages currently displayed in the scroll view.
     * It values goes from zero to maximum the maximum number of messages to
     * display and then stays there.
     */
    private int msgCount;
    
    /**
     * Information message color.
     */
    private final int infoMessageColor;
    
    /**
     * Error message color.
     */
    private final int errorMessageColor;
    
    /**
     * Creates a new instance.
     * 
     * @param applicationContext android application context
     * @param maxMessages maximum number of messages to display
     */
    public MessagesAdapter(Context applicationContext, int maxMessages) {
        this.applicationContext = applicationContext;
        this.layoutInflater = LayoutInflater.from(applicationContext);
        // maxMessages must be positive. Zero makes the first add divide by zero in the modulo, and
        // a negative value fails the array allocation.
        this.messages = new Message[maxMessages];
        this.maxMessages = maxMessages;
        Resources resources = applicationContext.getResources();
        this.infoMessageColor = resources.getColor(R.color.infoMessageColor);
        this.errorMessageColor = resources.getColor(R.color.errorMessageColor);
    }

    /**
     * Returns the current number of messages.
     * 
     * @return the current number of messages
     */
    @Override
    public int getItemCount() {
        return msgCount;
    }
    
    /**
     * Sets all messages as the cache contents.
     * 
     * @param messages messages to set
     */
    public void setMessages(List<Message> messages) {
        // Only the counters are reset. Old array entries lie outside the shown range and get
        // overwritten. If the list is longer than maxMessages, only its last maxMessages entries
        // stay.
        msgOffset = 0;
        msgCount = 0;
        for (Message message : messages) {
            addMessageImpl(message);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Adds a message.
     * 
     * @param message message to add
     */
    public void addMessage(Message message) {
        addMessageImpl(message);
        // Every row is rebound because, once the buffer is full, each add shifts all positions by
        // one.
        notifyDataSetChanged();
    }
    
    /**
     * Creates a view holder to show a message
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. parent only supplies
        // the layout params.
        View itemView = layoutInflater.inflate(R.layout.message_listview_item, parent, false);
        return new ViewHolder(itemView);
    }
    
    /**
     * Binds a view holder to show a message.
     * 
     * @param holder message view holder
     * @param position message position
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = getMessage(position);
        // A new printer is made per bind because holders are reused for other positions.
        message.accept(new MessagePrinter(holder));
    }

    /**
     * Returns the specified message.
     * 
     * @param position position of the message
     * @return the message, if found
     **/
    private Message getMessage(int position) {
        // Position 0 is the oldest message kept. Valid positions run from 0 to msgCount - 1.
        return messages[(msgOffset + position) % maxMessages];
    }
    
    /**
     * Adds a new message (internal implementation). 
     * 
     * @param message message to add
     */
    private void addMessageImpl(Message message) {
        // The write slot follows the newest message. With maxMessages 3, the fourth message goes
        // to slot 0 and the offset moves to 1, so positions 0 to 2 read slots 1, 2 and 0.
        messages[(msgOffset + msgCount) % maxMessages] = message;
        if (msgCount < maxMessages) {
            msgCount++;
        } else {
            // When the buffer is full, the slot just written held the oldest message. Moving the
            // offset past it drops that message from view.
            msgOffset = (msgOffset + 1) % maxMessages;
        }
    }
}
