/*
 * Turns posted notifications into small timer, call and download pills for the status area. update
 * checks and classifies each StatusBarNotification through read and stores the result as an Item,
 * keyed by notification key, in the shared items map. changed bumps revision and notifies Signals,
 * and plan keeps one pending tick on Signals.main that expires finished timers and ends the wide
 * phase of downloads. Each Pill draws one Item, is registered in attached while it is in a window,
 * and schedules its own redraws by kind. The phone-state call lives outside the map, and ordered
 * merges it in.
 */
package app.soul.status;

import android.app.Notification;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Small timer, call and download Live Activities derived from notifications.
final class LiveActivities {
    /**
     * Kind codes; ordered sorts by these values, so timers come first, then calls, then downloads.
     */
    static final int TIMER=1, CALL=2, DOWNLOAD=3;
    /**
     * Incremented by changed on every change that affects layout, so readers can compare it to
     * spot a change.
     */
    static int revision;
    /**
     * Keyed by notification key; the LinkedHashMap keeps the order in which items were inserted.
     */
    static final Map<String,Item> items=new LinkedHashMap<>();
    /**
     * phone exists from the first off-hook report until a report that is not off-hook;
     * phoneEnabled also requires the live preference.
     */
    private static Item phone; private static boolean phoneEnabled;
    /**
     * Lets read invalidate only the pills that show an updated item when the layout does not need
     * to change.
     */
    private static final Set<Pill> attached=new HashSet<>();

    static final class Pill extends View {
        final Item item; final boolean dark; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect=new RectF(); final float dp; final boolean wide;
        /**
         * w and h cache the size the outline was built for; last and label cache the text, so the
         * string is rebuilt only when the shown seconds or percent changes.
         */
        final Path path=new Path(), segment=new Path(); final PathMeasure measure=new PathMeasure(); float w, h; long last=-1L; String label="";
        Pill(Context context,Item item,boolean dark){super(context);this.item=item;this.dark=dark;
            dp=getResources().getDisplayMetrics().density;wide=item.wide();paint.setStrokeCap(Paint.Cap.ROUND);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);setContentDescription(item.kind==TIMER?"Timer":item.kind==CALL?"Ongoing call":"Download");}
        // Draws the remaining part of the countdown along the pill outline; the outline is rebuilt only when the size changes.
        void drawTimerEdge(Canvas canvas,float width,float height,long left){float fraction=TimerMath.fraction(left,item.span);if(fraction<=0||height<4*dp||width<height)return;float inset=.88f*dp,radius=height/2f;
            // The outline starts at top centre and runs clockwise: the top edge, the right
            // half-circle, the bottom edge, then the left half-circle back to the start. The inset
            // keeps the stroke inside the view bounds.
            if(w!=width||h!=height){w=width;h=height;path.rewind();path.moveTo(width/2,inset);path.lineTo(width-radius,inset);path.arcTo(width-height+inset,inset,width-inset,height-inset,-90,180,false);path.lineTo(radius,height-inset);path.arcTo(inset,inset,height-inset,height-inset,90,180,false);path.close();measure.setPath(path,true);}
            // The segment from (1-fraction)*length to the end is the last part of the loop, so it
            // always ends at top centre; with half the time left it runs from about bottom centre
            // round the left side. Capping the stroke width at the segment length stops a tiny
            // remainder from becoming a dot wider than itself.
            float length=measure.getLength();segment.rewind();if(!measure.getSegment((1-fraction)*length,length,segment,true))return;paint.setColor(0xffffffff);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.min(1.18f*dp,length*fraction));canvas.drawPath(segment,paint);}
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();attached.add(this);}
        @Override protected void onDetachedFromWindow(){attached.remove(this);super.onDetachedFromWindow();}
        /**
         * Downloads use 52 dp while wide and 27 dp after. Timers and calls use 48 dp, or 63 dp
         * from one hour, and calls add 10 dp for the bars; a call at 1:05:00 takes 73 dp.
         */
        int widthDp(){return item.kind==DOWNLOAD?(wide?52:27):(item.seconds(System.currentTimeMillis())>=3600?63:48)+(item.kind==CALL?10:0);}
        /**
         * Smoothstep easing clamped to 0..1: 0.25 gives 0.156, 0.5 gives 0.5 and 1 gives 1.
         */
        float ease(float value){float x=Math.max(0,Math.min(1,value));return x*x*(3-2*x);}
        /**
         * small eases from 0 to 1 over the first 360 ms after the Item was created. large runs
         * from 2040 to 2400 ms, only for a wide download. max leaves a 3 dp margin on the right.
         */
        @Override protected void onDraw(Canvas canvas){long now=SystemClock.uptimeMillis(),age=now-item.born;float r=getHeight()/2f,max=getWidth()-3*dp,small=ease(age/360f),large=item.kind==DOWNLOAD&&wide?ease((age-2040)/360f):0;
            // The width grows from a circle of diameter 2r toward max, then shrinks toward
            // min(24dp, max) as large rises. At age 180 ms, small is 0.5, so the pill is halfway
            // between the circle and max.
            float ww=2*r+(max-2*r)*small;ww+=(Math.min(24*dp,max)-ww)*large;int fill=item.kind==CALL?0xff107042:item.kind==TIMER?0xff984415:dark?0xffa6d6ff:0xff254d96,ink=item.kind==DOWNLOAD&&dark?Color.BLACK:Color.WHITE;
            // z controls how visible the text and icons are: it rises with the growth and falls as
            // a download collapses. The ring slides from the centre to 11 dp in, but stays centred
            // once the download is no longer wide or the pill is narrower than 35 dp.
            paint.setStyle(Paint.Style.FILL);paint.setColor(fill);canvas.drawRoundRect(0,0,ww,getHeight(),r,r,paint);float c=ww/2,z=small*(1-large);if(item.kind==DOWNLOAD){float dot=Math.min(11*dp,c),start=c+(dot-c)*z;if(!wide||max<35*dp){start=c;z=0;}paint.setColor(ink);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.7f*dp);paint.setAlpha(65);canvas.drawCircle(start,r,.64f*r,paint);paint.setAlpha(255);rect.set(start-.64f*r,r-.64f*r,start+.64f*r,r+.64f*r);
                // An unknown fraction draws a 100° arc that turns once every 1100 ms. pct -2 marks
                // it and gives the label "…". The +.0001f keeps a value such as 0.29*100, stored
                // just under 29, from being truncated to 28.
                if(item.fraction<0)canvas.drawArc(rect,(now%1100)*360f/1100,100,false,paint);else if(item.fraction>0)canvas.drawArc(rect,-90,item.fraction*360,false,paint);c+=7*dp;long pct=item.fraction<0?-2:Math.min(100,(long)(item.fraction*100+.0001f));if(pct!=last){last=pct;label=pct<0?"…":pct+"%";}
            } else{long current=System.currentTimeMillis();if(item.kind==TIMER&&!item.unknownTimer)drawTimerEdge(canvas,ww,getHeight(),item.remaining(current));
                // The label is rebuilt only when the whole-second value changes, not on every
                // frame.
                long seconds=item.seconds(current);if(seconds!=last){last=seconds;label=item.unknownTimer?"Timer":time(seconds);}
                // Three vertical bars, the middle one twice as tall, fade in with z; the text
                // centre moves 6 dp right to clear them.
                if(item.kind==CALL){paint.setColor(ink);paint.setAlpha((int)(z*255));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*dp);for(int i=0;i<3;i++){float x=(7+2.8f*i)*dp,hgt=(i==1?3.6f:1.8f)*dp;canvas.drawLine(x,r-hgt,x,r+hgt,paint);}c+=6*dp;}
            }if(z>0){paint.setStyle(Paint.Style.FILL);paint.setColor(ink);paint.setAlpha(Math.round(z*255));paint.setTextSize(Math.min(11.6f*dp,.68f*getHeight()));float limit=Math.max(dp,ww-(item.kind==CALL?18:item.kind==DOWNLOAD?21:6)*dp);if(paint.measureText(label)>limit)paint.setTextSize(paint.getTextSize()*limit/paint.measureText(label));canvas.drawText(label,c,r-(paint.ascent()+paint.descent())/2,paint);}
            // Redraw scheduling: every frame while growing, while an indeterminate download spins,
            // and during the collapse window. A wide download sleeps until 2040 ms. A running
            // timer waits until the next second boundary or less; left=4300 gives
            // (4299%1000)+1=300 ms. The wait is also capped at span/(2*outline length) clamped to
            // 16..250 ms, so the edge moves smoothly. Calls redraw every 250 ms.
            if(age<360||(item.kind==DOWNLOAD&&(item.fraction<0||(wide&&age>=2040&&age<2400)))) postInvalidateOnAnimation();
            else if(item.kind==DOWNLOAD&&wide&&age<2040) postInvalidateDelayed(2040-age);
            else if(item.kind==TIMER&&!item.paused){long left=item.remaining(System.currentTimeMillis());if(left>0)postInvalidateDelayed(Math.min(Math.max(16,Math.min(250,(long)(item.span/Math.max(1,measure.getLength()*2)))),(left-1)%1000+1));}
            else if(item.kind==CALL) postInvalidateDelayed(250);}}
    /**
     * anchor depends on kind and state. A running timer stores its wall-clock deadline and a
     * paused timer its remaining ms; a call stores its start time and a download 0. span is the
     * timer total used for the edge fraction.
     */
    static final class Item implements TimerRows.Row{
        final String key,pkg;final int kind;final long born=SystemClock.uptimeMillis();long anchor,span;boolean paused,unknownTimer;float fraction=-1;String timerStatus;
        Item(String key,String pkg,int kind){this.key=key;this.pkg=pkg;this.kind=kind;}@Override public boolean timer(){return kind==TIMER;}
        @Override public String owner(){return pkg;}@Override public boolean unknown(){return unknownTimer;}@Override public boolean frozen(){return paused;}
        @Override public long target(){return anchor;}
        /**
         * Timer seconds round up, so 1 ms left shows 00:01; calls count up and round down.
         * Non-downloads are always wide, and downloads only for their first 2400 ms.
         */
        long remaining(long now){return paused?anchor:anchor-now;}long seconds(long now){return kind==TIMER?Math.max(0,((paused?anchor:anchor-now)+999)/1000):Math.max(0,(now-anchor)/1000);}boolean wide(){return kind!=DOWNLOAD||SystemClock.uptimeMillis()-born<2400;}}
    /**
     * Matches one to three digits not preceded by another digit, optional whitespace, then a
     * percent sign.
     */
    static final Pattern PERCENT=Pattern.compile("(?<![0-9])([0-9]{1,3})\\s*%");
    /**
     * Drops running timers whose deadline has passed, then signals and schedules the next tick.
     */
    static final Runnable tick=()->{long now=System.currentTimeMillis();items.values().removeIf(item->item.kind==TIMER&&!item.paused&&item.anchor<=now);changed();plan();};
    /**
     * Live Activities are on unless the preference has been stored as false.
     */
    static boolean enabled(Context context){return context.getSharedPreferences("notification_pulse",Context.MODE_PRIVATE).getBoolean("live",true);}
    /**
     * Removes Unicode format characters and maps every decimal digit to its ASCII form, and the
     * Arabic percent sign to '%', so later pattern and keyword checks see ASCII digits.
     */
    static String digits(String value){StringBuilder out=new StringBuilder(value.length());for(int i=0;i<value.length();i++){char c=value.charAt(i);if(Character.getType(c)==Character.FORMAT)continue;int d=Character.digit(c,10);if(d>=0)c=(char)('0'+d);else if(c=='٪')c='%';out.append(c);}return out.toString();}
    /**
     * Hours appear only when nonzero: 3725 gives "1:02:05" and 65 gives "01:05".
     */
    static String time(long seconds){long h=seconds/3600,m=seconds/60%60,s=seconds%60;return (h>0?h+":":"")+(m<10?"0":"")+m+":"+(s<10?"0":"")+s;}
    /**
     * Returns -1 for unknown. With max 200 and value 50 it gives 0.25; with no max it reads a
     * percent from the text and rejects values over 100.
     */
    static float progress(int value,int max,boolean indeterminate,String text){if(indeterminate)return -1;if(max>0)return Math.min(1,Math.max(0,value/(float)max));Matcher m=PERCENT.matcher(text);if(!m.find())return -1;int pct=Integer.parseInt(m.group(1));return pct<=100?pct/100f:-1;}
    /**
     * The start time survives repeated off-hook reports, and changed fires only when visibility
     * flips.
     */
    static void phoneState(Context context,boolean offHook){boolean oldShown=phoneEnabled;if(offHook&&phone==null){phone=new Item("phone-state","",CALL);phone.anchor=System.currentTimeMillis();}if(!offHook)phone=null;phoneEnabled=offHook&&enabled(context);if(oldShown!=phoneEnabled)changed();}
    static boolean hasItems(){return phoneEnabled||!items.isEmpty();}
    static void changed(){revision++;Signals.changed();}
    static void remove(String key){if(items.remove(key)!=null){changed();plan();}}
    static void clear(){items.clear();Signals.main.removeCallbacks(tick);changed();}
    /**
     * phoneEnabled is recomputed before clear, so the changed call inside clear sees the new
     * state. Current notifications are then read again.
     */
    static void reload(Context context){phoneEnabled=phone!=null&&enabled(context);clear();if(enabled(context))for(StatusBarNotification n:Notices.activeNotifications())update(context,n);}
    /**
     * At most one tick is pending, at the earliest timer deadline or end of a download's wide
     * phase. The floor of 1 ms makes an overdue deadline fire at once.
     */
    static void plan(){Signals.main.removeCallbacks(tick);long next=Long.MAX_VALUE;for(Item item:items.values()){if(item.kind==TIMER&&!item.paused)next=Math.min(next,item.anchor-System.currentTimeMillis());if(item.kind==DOWNLOAD&&item.wide())next=Math.min(next,2400-(SystemClock.uptimeMillis()-item.born));}if(next!=Long.MAX_VALUE)Signals.main.postDelayed(tick,Math.max(1,next));}

    static boolean update(Context context,StatusBarNotification source){
        // Notifications from this app are ignored.
        if(source==null||!enabled(context)||context.getPackageName().equals(source.getPackageName()))return false;
        // Any rejection or runtime failure removes the item already stored for that key, so a
        // notification that stops qualifying disappears.
        try{if(read(context,source))return true;}catch(RuntimeException ignored){}remove(source.getKey());return false;
    }

    private static boolean read(Context context,StatusBarNotification source){
        // Group summaries, the transport category and notifications with a media session are never
        // shown.
        Notification n=source.getNotification();Bundle b=n==null?null:n.extras;if(n==null)return false;if((n.flags&Notification.FLAG_GROUP_SUMMARY)!=0||Notification.CATEGORY_TRANSPORT.equals(n.category)||n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))return false;
        // Title, text, subtext, info and big text are lowercased and digit-normalized into one
        // string for keyword matching.
        String text=digits((b.getCharSequence(Notification.EXTRA_TITLE,"")+" "+b.getCharSequence(Notification.EXTRA_TEXT,"")+" "+b.getCharSequence(Notification.EXTRA_SUB_TEXT,"")+" "+b.getCharSequence(Notification.EXTRA_INFO_TEXT,"")).toLowerCase(Locale.ROOT)+" "+b.getCharSequence(Notification.EXTRA_BIG_TEXT,"").toString().toLowerCase(Locale.ROOT));
        // A resume label sets resumeAction, which also sets timerControls, as pause or "+1 min" do;
        // hang-up or end labels set hangUp. Arabic labels are checked alongside the English ones.
        boolean resumeAction=false,timerControls=false,hangUp=false;if(n.actions!=null)for(Notification.Action action:n.actions)if(action!=null){String label=String.valueOf(action.title).trim().toLowerCase(Locale.ROOT);resumeAction|=label.contains("resume")||label.contains("استئناف");timerControls|=resumeAction||label.contains("pause")||label.contains("إيقاف مؤقت")||label.contains("+1 min");hangUp|=label.contains("hang up")||label.contains("hangup")||label.equals("end")||label.equals("إنهاء")||label.contains("end call")||label.contains("إنهاء المكالمة");}
        // Package, channel id and text are combined, so keywords can match in any of them.
        String searchText=source.getPackageName().toLowerCase(Locale.ROOT)+" "+String.valueOf(n.getChannelId()).toLowerCase(Locale.ROOT)+" "+text;
        boolean ongoing=((n.flags&Notification.FLAG_ONGOING_EVENT)!=0||(n.flags&Notification.FLAG_FOREGROUND_SERVICE)!=0);
        boolean chronometer=b.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER),countDown=b.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN);
        long now=System.currentTimeMillis();Item old=items.get(source.getKey());int type;long anchor;boolean possiblyPaused=false;float fraction=-1;
        String readStatus=null;
        boolean unknownTimer=false, communication=LiveRules.whatsapp(source.getPackageName(),String.valueOf(n.getChannelId()).toLowerCase(Locale.ROOT),text);
        // A call uses a past `when` when the chronometer flag is set. Otherwise it keeps the
        // previous call anchor, so the duration does not restart, and falls back to the post time
        // capped at now.
        if(LiveRules.call(b.getInt(Notification.EXTRA_CALL_TYPE),communication,Notices.call(n),ongoing,chronometer,hangUp,text)){type=CALL;anchor=chronometer&&n.when>0&&n.when<=now?n.when:old!=null&&old.kind==CALL?old.anchor:Math.min(now,source.getPostTime());}
        else if(!LiveRules.timer(source.getPackageName(),searchText,countDown,ongoing,timerControls,n.when>now,Notification.CATEGORY_ALARM.equals(n.category)) && !(Notification.CATEGORY_ALARM.equals(n.category)&&ongoing&&chronometer&&n.when>now)){
            int max=b.getInt(Notification.EXTRA_PROGRESS_MAX);boolean indeterminate=b.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE),downloadText=searchText.contains("download")||text.contains("تنزيل")||text.contains("تحميل");
            // Without download wording, the notification must be in the progress category or
            // ongoing, and must have a max or be indeterminate.
            if(!downloadText&&(!Notification.CATEGORY_PROGRESS.equals(n.category)&&!ongoing||max<=0&&!indeterminate))return false;
            // Playback or media-session content counts only with download wording; uploads,
            // finished downloads and failed downloads are rejected.
            if(!(downloadText||(!Notification.CATEGORY_TRANSPORT.equals(n.category)&&!searchText.contains("playback")&&!searchText.contains("media_session")))||text.contains("upload")||text.contains("download complete")||text.contains("download failed"))return false;
            type=DOWNLOAD;fraction=progress(b.getInt(Notification.EXTRA_PROGRESS),max,indeterminate,text);
            // Complete progress is rejected. An unknown fraction is kept only when indeterminate,
            // or for an ongoing notification with download wording.
            if(fraction>=1||(fraction<0&&!indeterminate&&(!downloadText||!ongoing))||(!ongoing&&max<=0&&!indeterminate&&!Notification.CATEGORY_PROGRESS.equals(n.category)))return false;anchor=0;
        } else {
            // A resume action or paused wording marks the timer paused.
            long remaining=LiveRules.seconds(TimerMath.normalize(text));boolean paused=resumeAction||text.contains("paused")||text.contains("متوقف");type=TIMER;
            // A running timer uses a future `when` as its deadline. Text such as "5:00" posted at
            // T instead gives T+300000, or 300000 ms left when paused.
            if(!paused&&n.when>now&&(chronometer||countDown||ongoing||timerControls||remaining<=0)){anchor=n.when;readStatus="Notification deadline";}
            else if(remaining>0){anchor=(paused?0:source.getPostTime())+remaining*1000;readStatus="Notification text";}
            else if(remaining>=0)return false;
            else{TimerSource timerSource=new TimerSource();try{timerSource.resolve(context,n,source.getPostTime(),now,paused);}catch(RuntimeException ignored){}
                // When no time can be found and there is no earlier countdown, the timer is kept
                // only with pause or resume controls, a count-down flag, or an ongoing clock or
                // timer source. It is then shown as "Timer", paused, with anchor 1 so the check
                // below passes.
                readStatus=timerSource.status();if(timerSource.left>0)anchor=(paused?0:now)+timerSource.left;
                else if(old!=null&&old.kind==TIMER&&!old.unknownTimer){anchor=TimerMath.carry(old.anchor,old.paused,paused,now);readStatus="Last known countdown";}
                else if(!timerControls&&!countDown&&!(ongoing&&(source.getPackageName().contains("clock")||source.getPackageName().contains("timer")||String.valueOf(n.getChannelId()).toLowerCase(Locale.ROOT).contains("timer"))))return false;
                else{unknownTimer=true;paused=true;anchor=1;}}
            // Rejects a running timer whose deadline has passed, or a paused one with no time
            // left.
            possiblyPaused=paused;if(anchor<=(possiblyPaused?0:now))return false;}
        // Reusing an item of the same kind keeps its born time, so the grow animation does not
        // replay, and keeps its span.
        Item item=old!=null&&old.kind==type?old:new Item(source.getKey(),source.getPackageName(),type);
        // Layout changes for a new item, a kind change, or crossing the one-hour mark that
        // switches between 48 dp and 63 dp, compared between old and new values.
        boolean layoutChanged=old==null||old.kind!=type||item.seconds(now)>=3600!=((type==TIMER?(possiblyPaused?anchor:anchor-now):now-anchor)>=3600000);if(item.unknownTimer!=unknownTimer)layoutChanged=true;
        // Any change to a timer's anchor or pause state forces a layout change when another timer
        // from the same package is stored.
        if(type==TIMER&&(item.anchor!=anchor||item.paused!=possiblyPaused))for(Item other:items.values())if(other!=item&&other.kind==TIMER&&other.pkg.equals(item.pkg))layoutChanged=true;
        if(type==TIMER&&!unknownTimer)item.span=TimerMath.span(item.span,item.remaining(now),possiblyPaused?anchor:anchor-now);item.timerStatus=readStatus;item.unknownTimer=unknownTimer;item.anchor=anchor;item.paused=possiblyPaused;item.fraction=fraction;items.put(item.key,item);
        // Without a layout change only the matching pills redraw; plan always runs because
        // deadlines may have moved.
        if(layoutChanged)changed();else for(Pill pill:attached)if(pill.item==item)pill.invalidate();plan();return true;
    }

    /**
     * Lists each stored timer with its package, how its time was read and its current time,
     * separated by blank lines.
     */
    static String timerDetails(){StringBuilder out=new StringBuilder();for(Item item:items.values())if(item.kind==TIMER){if(out.length()>0)out.append("\n\n");out.append(item.pkg).append("\n").append(item.timerStatus).append("\n").append(item.unknownTimer?"Time unavailable":time(item.seconds(System.currentTimeMillis())));}
        // The count comes from ordered, which filters through TimerRows.select, so it can differ
        // from the number of timers listed.
        int count=0;for(Item item:ordered())if(item.kind==TIMER)count++;return out.length()>0?"Visible timers  "+count+"\n\n"+out:"Start a Clock timer with Live Activities and notification access enabled.";}
    /**
     * The phone-state call is added only when no notification call was selected. The sort is
     * stable by kind, so order is kept within each kind.
     */
    static List<Item> ordered(){ArrayList<Item> values=TimerRows.select(items.values());if(phoneEnabled&&values.stream().noneMatch(it->it.kind==CALL))values.add(phone);values.sort(Comparator.comparingInt(it->it.kind));return values;}

    static boolean owns(String pkg){for(Item i:items.values())if(i.pkg.equals(pkg))return true;return false;}
}
