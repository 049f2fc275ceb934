package app.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of one browser tab.
 */
public class BrowserWebView extends WebView {
    /**
     * Run when a page has finished loading. It reports the page's media to onJsAlert as a JSON
     * list: {href} of every link on google pages (image results), as the page wrote it, else {src}
     * of every image, video and audio element; a tap on a link then reports "Clicked".
     */
    public static final String MEDIA_SCRIPT = "(function(){var l=[],i,e;"
            + "if(location.href.indexOf('google')>=0){e=document.getElementsByTagName('a');"
            + "for(i=0;i<e.length;i++)l.push({href:e[i].getAttribute('href')||''});}"
            + "else{e=document.querySelectorAll('img,video,video source,audio,audio source');"
            + "for(i=0;i<e.length;i++){var s=e[i].currentSrc||e[i].src;if(s)l.push({src:s});}}"
            + "alert(JSON.stringify(l));"
            + "document.addEventListener('click',function(v){if(v.target.closest&&v.target.closest('a'))alert('Clicked');},true);"
            + "})()";

    public BrowserWebView(Context context) {
        super(context);
    }
}
