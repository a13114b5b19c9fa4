/*
 * Hosts a syntax-highlighting text editor for HTML, with embedded script and style blocks, inside
 * a WebView and keeps its text and a dirty flag on the Java side. The constructor builds one
 * self-contained page from buildHtml and loads it. The page reports each edit back through the
 * Bridge object, which updates latest and the dirty state. setCode stores its text in pending
 * until the page signals onReady, then pushes it with window.setValue. Zoom buttons and lifecycle
 * calls forward to the WebView, and release tears it down once.
 */
package com.ralroza.htmlu9884u89c8;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralroza.Theme;

import java.util.Locale;

public class HtmlCodeView extends FrameLayout {

    /**
     * Fires on the UI thread, because setDirtyInternal posts it, and only when the flag actually
     * flips.
     */
    public interface DirtyListener {
        void onDirtyChanged(boolean dirty);
    }

    private final WebView web;
    /**
     * Last text the page reported through Bridge.onValue. That method runs off the UI thread, so
     * the field is volatile. It is null until the first report and again after release.
     */
    private volatile String latest;
    /**
     * Text given to setCode and held so that onReady can resend it if the page was not loaded yet.
     */
    private String pending;
    /**
     * Text treated as saved: the view is dirty exactly when latest differs from it.
     */
    private String baseline = "";
    private volatile boolean dirty;
    private DirtyListener dirtyListener;
    /**
     * Set by Bridge.onReady, which the page calls from window.onload. Before that, setCode only
     * records pending.
     */
    private volatile boolean ready;
    /**
     * Makes release run its teardown at most once.
     */
    private boolean released;

    /**
     * Injected into the page script as HEAVY. rebuild compares the text length against it, so text
     * longer than 1,200,000 chars sets heavy.
     */
    private static final long HEAVY_CHARS = 1_200_000L;

    public HtmlCodeView(Context context) {
        super(context);
        setBackgroundColor(Theme.surface);

        web = new WebView(context);
        web.setBackgroundColor(Theme.surface);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        // The editor page is entirely script-driven, and the Android bridge needs JavaScript
        // enabled.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        // Fixed at 100 so system font scaling cannot change row heights; the page script assumes
        // exactly 20.8px per line.
        s.setTextZoom(100);

        // Registered before the page loads so window.Android already exists when window.onload
        // calls onReady. The name must match the JS and the removal in release.
        web.addJavascriptInterface(new Bridge(), "Android");
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Base URL is the app's files directory with a trailing slash, so relative URLs in the
        // page resolve inside it.
        String base = "file://" + context.getFilesDir().getAbsolutePath() + "/";
        web.loadDataWithBaseURL(base, buildHtml(), "text/html", "utf-8", null);
    }

    /**
     * Replaces the text and makes it the new saved baseline. If the page is ready, it is pushed at
     * once; otherwise onReady delivers it from pending.
     */
    public void setCode(String code) {
        if (code == null) code = "";
        baseline = code;
        // Cleared before the page echoes the text back. setValue calls push, so onValue then sees
        // latest equal to baseline and dirty stays false.
        setDirtyInternal(false);
        pending = code;
        if (ready) {
            evaluate("window.setValue(" + jsonString(code) + ")");
        }
    }

    /**
     * Prefers the page's own text over pending, because pending goes stale as soon as the user
     * types. Before any report it returns pending, or "" if nothing was set.
     */
    public String getCode() {
        String l = latest;
        if (l != null) return l;
        String p = pending;
        return p == null ? "" : p;
    }

    /**
     * Takes whatever getCode returns now as saved, so later edits compare against it.
     */
    public void markSaved() {
        baseline = getCode();
        setDirtyInternal(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirtyListener(DirtyListener l) {
        dirtyListener = l;
    }

    /**
     * Invoked from Bridge.onValue off the UI thread and from setCode/markSaved on it. Only a
     * change of value notifies, so repeated keystrokes on an already-dirty text post nothing.
     */
    private void setDirtyInternal(boolean d) {
        if (dirty != d) {
            dirty = d;
            DirtyListener l = dirtyListener;
            // Both l and d are captured now, so the listener sees the value that was set even if a
            // later call flips it again first.
            if (l != null) post(new Runnable() {
                @Override
                public void run() {
                    l.onDirtyChanged(d);
                }
            });
        }
    }

    /**
     * Each press moves the page scale by a whole step. Starting from 0.66, it goes to 1.66, then
     * 2.66, then is clamped at 3.0.
     */
    public void zoomIn() {
        evaluate("window.zoom(1)");
    }

    /**
     * From 0.66, one step would reach -0.34, so the page clamps it to its minimum of 0.4.
     */
    public void zoomOut() {
        evaluate("window.zoom(-1)");
    }

    /**
     * Forwarded to the WebView; any throw is swallowed so callers need not guard it.
     */
    public void pause() {
        if (web != null) {
            try { web.onPause(); } catch (Throwable ignored) {}
        }
    }

    public void resume() {
        if (web != null) {
            try { web.onResume(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Detaches the bridge and page, then destroys the WebView. Every step sits in a try so one
     * failure does not stop the field reset at the end.
     */
    public void release() {
        if (released) return;
        released = true;
        try {
            web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            // After this the page cannot call onValue or onReady, so latest and ready stop
            // changing.
            web.removeJavascriptInterface("Android");
            web.loadUrl("about:blank");
            web.clearHistory();
            web.clearFormData();
            web.clearCache(true);
            web.removeAllViews();
            try {
                // The WebView is removed from its parent before destroy is called.
                ViewParent parent = web.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(web);
                }
            } catch (Throwable ignored) {}
            web.destroy();
        } catch (Throwable ignored) {}
        // After release, getCode returns "" and isDirty keeps its last value.
        latest = null;
        pending = null;
        baseline = "";
    }

    /**
     * Fire-and-forget: the result callback is null and any exception is dropped, so a call made
     * before load or after release simply does nothing.
     */
    private void evaluate(String js) {
        if (web == null) return;
        try {
            web.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a double-quoted JavaScript string literal so the text can be spliced into
     * window.setValue(...). For example, a"b plus a newline becomes "a\"b\n".
     */
    private static String jsonString(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"':  b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                // Written as \/, which a JS string reads back as a plain slash.
                case '/':  b.append("\\/"); break;
                default:
                    if (c < 0x20) {
                        b.append("\\u");
                        String hex = Integer.toHexString(c);
                        for (int k = hex.length(); k < 4; k++) b.append('0');
                        b.append(hex);
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
        return b.toString();
    }

    /**
     * Builds one HTML document with the theme colors, CSS and editor script inlined, so no other
     * file is loaded.
     */
    private String buildHtml() {
        final String cs = cssColor(Theme.surface);
        final String cfg = cssColor(Theme.onSurface);
        final String cgl = cssColor(Theme.surfaceContainerLow);
        // Gutter numbers, border and selection use theme colors with reduced alpha. For an opaque
        // color, 0.55 gives alpha round(255*0.55)=140.
        final String cgn = cssColor(alpha(Theme.onSurfaceVariant, 0.55f));
        final String cbd = cssColor(alpha(Theme.outlineVariant, 0.5f));
        final String csel = cssColor(alpha(Theme.primary, 0.25f));

        String cKw, cNm, cTg, cAt, cVal, cCmt;
        // Token palette for the .k keyword, .n number, .t tag, .a attribute, .v value and .c
        // comment classes. It has fixed hex values per light or dark theme, not theme roles.
        if (Theme.isDark) {
            cKw  = "#C586C0";
            cNm  = "#B5CEA8";
            cTg  = "#569CD6";
            cAt  = "#9CDCFE";
            cVal = "#CE9178";
            cCmt = "#6A9955";
        } else {
            cKw  = "#8250DF";
            cNm  = "#0550AE";
            cTg  = "#0B69C7";
            cAt  = "#7A3E9D";
            cVal = "#0F7B3F";
            cCmt = "#8C8C8C";
        }

        // The textarea has transparent text fill but a visible caret, and sits over #hl, which
        // paints the colored copy of the same lines. Both share font, 20.8px line height and tab
        // size, so glyphs line up. #wrap is scaled by --k and sized by the inverse, for example
        // 100% × 1.5152 × 0.66 ≈ 100%, so the scaled page still fills the viewport.
        final String css =
              "html,body{height:100%;margin:0;padding:0;background:" + cs + ";overflow:hidden;}\n"
            + ":root{--fs:13px;--lh:20.8px;--gw:46px;--k:0.66;--inv:1.5152;--invw:1.5152;}\n"
            + "#wrap{position:absolute;left:0;top:0;display:flex;width:calc(100% * var(--invw));height:calc(100% * var(--inv));\n"
            + "transform:scale(var(--k));transform-origin:0 0;will-change:transform;}\n"
            + "#gutter{flex:0 0 var(--gw);position:relative;overflow:hidden;background:" + cgl + ";border-right:1px solid " + cbd + ";}\n"
            + "#nums{position:absolute;left:0;top:0;right:0;padding:0 6px 0 0;text-align:right;will-change:transform;}\n"
            + "#nums div{height:var(--lh);line-height:var(--lh);font:var(--fs)/var(--lh) ui-monospace,Menlo,Consolas,monospace;color:" + cgn + ";}\n"
            + "#stage{position:relative;flex:1 1 auto;overflow:hidden;}\n"
            + "#hl{position:absolute;left:0;top:0;will-change:transform;width:max-content;pointer-events:none;color:" + cfg + ";}\n"
            + "#hl div{height:var(--lh);line-height:var(--lh);white-space:pre;font:var(--fs)/var(--lh) ui-monospace,Menlo,Consolas,monospace;tab-size:4;}\n"
            + "#ta{position:absolute;left:0;top:0;width:100%;height:100%;margin:0;padding:12px;border:0;outline:0;resize:none;background:transparent;color:" + cfg + ";-webkit-text-fill-color:transparent;caret-color:" + cfg + ";overflow:auto;white-space:pre;font-family:ui-monospace,Menlo,Consolas,monospace;font-size:var(--fs);line-height:var(--lh);tab-size:4;}\n"
            + "#ta::selection{background:" + csel + ";}\n"
            + ".sw{display:inline-block;width:9px;height:9px;border-radius:2px;box-shadow:0 0 0 1px rgba(128,128,128,0.45) inset;margin-right:-9px;vertical-align:middle;transform:translateY(-1px);}\n"
            + ".k{color:" + cKw + "}.n{color:" + cNm + "}\n"
            + ".p{color:" + cfg + "}.t{color:" + cTg + "}.a{color:" + cAt + "}.v{color:" + cVal + "}.c{color:" + cCmt + "}\n";

        // Each input pushes the text to Android at once and rebuilds on the next frame. rebuild
        // splits lines and tags each line with a mode: 0 HTML, 1 script, 2 style. A line opening
        // <script stays mode 0, and later lines are mode 1 up to and including the one holding
        // </script. Only about 700 lines from 40 above the first visible row are rendered into #hl
        // and #nums, and sync shifts them to match scrolling. The cache of colored lines is
        // emptied past 8000 entries. Pinch sets --k live and commits on touchend.
        final String js =
              "var ta=document.getElementById('ta'),hl=document.getElementById('hl'),nums=document.getElementById('nums'),wrap=document.getElementById('wrap');\n"
            + "var lines=[],cache=[],modes=[],cacheLen=0,BLOCK=-1,BLOCK_END=-1,visFirst=-1,visLast=-1;\n"
            + "var heavy=false,pinch=null,scrollPending=false,inputPending=false;\n"
            + "var z=0.66,lastGw=-1,MINK=0.4,MAXK=3.0,BIG=700;\n"
            + "var HEAVY=" + HEAVY_CHARS + ";\n"
            + "function esc(s){return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;');}\n"
            + "var KW={var:1,let:1,const:1,function:1,return:1,if:1,else:1,for:1,while:1,do:1,switch:1,case:1,break:1,continue:1,new:1,this:1,typeof:1,instanceof:1,in:1,of:1,class:1,extends:1,super:1,throw:1,try:1,catch:1,finally:1,delete:1,void:1,yield:1,await:1,async:1,import:1,export:1,default:1,from:1,true:1,false:1,null:1,undefined:1,NaN:1,Infinity:1,JSON:1,window:1,console:1,document:1,Math:1,Object:1,Array:1,String:1,Number:1,Boolean:1,Promise:1,setTimeout:1,setInterval:1,addEventListener:1,alert:1};\n"
            + "function colorSpan(v,raw){\n"
            + "  var c=v.toLowerCase(),sw=esc(v).replace(/\"/g,'&quot;');\n"
            + "  if(/^#([0-9a-f]{3}|[0-9a-f]{4}|[0-9a-f]{6}|[0-9a-f]{8})$/.test(c)){}\n"
            + "  else if(c.indexOf('rgb(')===0||c.indexOf('rgba(')===0||c.indexOf('hsl(')===0||c.indexOf('hsla(')===0){}\n"
            + "  else return null;\n"
            + "  return '<span class=v><i class=sw style=\"background:'+sw+'\"></i>'+esc(raw)+'</span>';\n"
            + "}\n"
            + "function tone(src,mode){if(mode===1)return toneJs(src);if(mode===2)return toneCss(src);return toneHtml(src);}\n"
            + "function toneHtml(src){\n"
            + "  var out=[],i=0,n=src.length,buf='';\n"
            + "  function flush(){if(buf){out.push(esc(buf));buf='';}}\n"
            + "  while(i<n){\n"
            + "    var ch=src.charAt(i);\n"
            + "    if(ch!=='<'){buf+=ch;i++;continue;}\n"
            + "    if(src.substr(i,4)==='<!--'){flush();var e=src.indexOf('-->',i+4);e=e<0?n:e+3;out.push('<span class=c>'+esc(src.slice(i,e))+'</span>');i=e;continue;}\n"
            + "    var gt=src.indexOf('>',i);\n"
            + "    if(gt<0){buf+=ch;i++;continue;}\n"
            + "    flush();out.push('<span class=p>&lt;</span>');i++;\n"
            + "    if(src.charAt(i)==='/'){out.push('<span class=p>/</span>');i++;}\n"
            + "    var ns=i;\n"
            + "    while(i<n&&/[A-Za-z0-9:_-]/.test(src.charAt(i)))i++;\n"
            + "    if(ns<i)out.push('<span class=t>'+esc(src.slice(ns,i))+'</span>');\n"
            + "    while(i<gt){\n"
            + "      var c=src.charAt(i);\n"
            + "      if(c==='\"'||c===\"'\"){var st=i;var q=c;i++;while(i<gt&&src.charAt(i)!==q)i++;if(i<gt)i++;var raw=src.slice(st,i);var sp=colorSpan(src.slice(st+1,i-1),raw);out.push(sp||('<span class=v>'+esc(raw)+'</span>'));continue;}\n"
            + "      if(/[A-Za-z_:@]/.test(c)){var s2=i;while(i<gt&&/[A-Za-z0-9_:@.-]/.test(src.charAt(i)))i++;var k=i;while(k<gt&&src.charAt(k)===' ')k++;if(k<gt&&src.charAt(k)==='=')out.push('<span class=a>'+esc(src.slice(s2,i))+'</span>');else out.push(esc(src.slice(s2,i)));continue;}\n"
            + "      if(c==='&'){out.push('<span class=p>&amp;</span>');i++;continue;}\n"
            + "      out.push(esc(c));i++;\n"
            + "    }\n"
            + "    if(i>gt)i=gt;\n"
            + "    out.push('<span class=p>&gt;</span>');i=gt+1;\n"
            + "  }\n"
            + "  flush();return out.join('');\n"
            + "}\n"
            + "function toneJs(src){\n"
            + "  var out=[],i=0,n=src.length,buf='';\n"
            + "  function flush(){if(buf){out.push(esc(buf));buf='';}}\n"
            + "  while(i<n){\n"
            + "    var c=src.charAt(i);\n"
            + "    if(c==='/'&&src.charAt(i+1)==='/'){flush();out.push('<span class=c>'+esc(src.slice(i))+'</span>');break;}\n"
            + "    if(c==='/'&&src.charAt(i+1)==='*'){flush();var e=src.indexOf('*/',i+2);e=e<0?n:e+2;out.push('<span class=c>'+esc(src.slice(i,e))+'</span>');i=e;continue;}\n"
            + "    if(c==='\"'||c===\"'\"||c==='`'){flush();var q=c,st=i;i++;while(i<n&&src.charAt(i)!==q){if(src.charAt(i)==='\\\\')i++;i++;}if(i<n)i++;out.push('<span class=v>'+esc(src.slice(st,i))+'</span>');continue;}\n"
            + "    if(/[0-9]/.test(c)&&!/[A-Za-z0-9_$]/.test(src.charAt(i-1)||'')){flush();var s2=i;while(i<n&&/[0-9a-fA-FxX.]/.test(src.charAt(i)))i++;out.push('<span class=n>'+esc(src.slice(s2,i))+'</span>');continue;}\n"
            + "    if(/[A-Za-z_$]/.test(c)){flush();var s3=i;while(i<n&&/[A-Za-z0-9_$]/.test(src.charAt(i)))i++;var w=src.slice(s3,i);if(KW[w])out.push('<span class=k>'+esc(w)+'</span>');else buf+=w;continue;}\n"
            + "    buf+=c;i++;\n"
            + "  }\n"
            + "  flush();return out.join('');\n"
            + "}\n"
            + "function toneCss(src){\n"
            + "  var out=[],i=0,n=src.length,buf='';\n"
            + "  function flush(){if(buf){out.push('<span class=a>'+esc(buf)+'</span>');buf='';}}\n"
            + "  while(i<n){\n"
            + "    var c=src.charAt(i);\n"
            + "    if(c==='/'&&src.charAt(i+1)==='*'){flush();var e=src.indexOf('*/',i+2);e=e<0?n:e+2;out.push('<span class=c>'+esc(src.slice(i,e))+'</span>');i=e;continue;}\n"
            + "    var rest=src.slice(i);\n"
            + "    var m=rest.match(/^#([0-9a-fA-F]{3,8})(?![0-9a-fA-F])/);\n"
            + "    if(!m)m=rest.match(/^(rgb|rgba|hsl|hsla)\\([^)]*\\)/);\n"
            + "    if(m){flush();out.push(colorSpan(m[0],m[0])||('<span class=a>'+esc(m[0])+'</span>'));i+=m[0].length;continue;}\n"
            + "    buf+=c;i++;\n"
            + "  }\n"
            + "  flush();return out.join('');\n"
            + "}\n"
            + "function lh(){return 20.8;}\n"
            + "function range(){\n"
            + "  var h=lh(),top=ta.scrollTop,vh=ta.clientHeight||1;\n"
            + "  var f=Math.max(0,Math.floor((top-12)/h));\n"
            + "  var l=Math.min(lines.length-1,Math.ceil((top+vh-12)/h)+1);\n"
            + "  if(f>l){f=0;l=Math.min(lines.length-1,1);}\n"
            + "  return [f,l];\n"
            + "}\n"
            + "function gutterWidth(){\n"
            + "  var d=String(lines.length||1).length;\n"
            + "  var w=Math.round(d*8+18);\n"
            + "  return w<40?40:w;\n"
            + "}\n"
            + "function updateGutter(){\n"
            + "  var gw=gutterWidth();\n"
            + "  if(gw===lastGw)return;\n"
            + "  lastGw=gw;\n"
            + "  document.documentElement.style.setProperty('--gw',gw+'px');\n"
            + "}\n"
            + "function sync(){\n"
            + "  if(BLOCK<0)return;\n"
            + "  var ty=12+BLOCK*lh()-ta.scrollTop;\n"
            + "  hl.style.transform='translate('+(12-ta.scrollLeft)+'px,'+ty+'px)';\n"
            + "  nums.style.transform='translateY('+ty+'px)';\n"
            + "}\n"
            + "function fillRange(f,l){\n"
            + "  if(f<0)f=0;\n"
            + "  if(l>lines.length-1)l=lines.length-1;\n"
            + "  BLOCK=f;BLOCK_END=l+1;\n"
            + "  var out=[],nb=[];\n"
            + "  for(var i=f;i<=l;i++){\n"
            + "    var c=cache[i];\n"
            + "    if(c===undefined){c=tone(lines[i]||'',modes[i]||0);cache[i]=c;cacheLen++;if(cacheLen>8000){cache=[];cacheLen=0;}}\n"
            + "    out.push('<div>'+c+'</div>');\n"
            + "    nb.push('<div>'+(i+1)+'</div>');\n"
            + "  }\n"
            + "  hl.innerHTML=out.join('');\n"
            + "  nums.innerHTML=nb.join('');\n"
            + "  updateGutter();\n"
            + "  sync();\n"
            + "}\n"
            + "function fillBlock(){\n"
            + "  if(!lines.length){hl.innerHTML='';nums.innerHTML='';BLOCK=0;BLOCK_END=0;return;}\n"
            + "  var r=range();visFirst=r[0];visLast=r[1];\n"
            + "  var f=visFirst-40;if(f<0)f=0;\n"
            + "  fillRange(f,f+BIG);\n"
            + "}\n"
            + "function fillWide(){\n"
            + "  if(!lines.length)return;\n"
            + "  var vh=(ta.clientHeight||1)*z/MINK;\n"
            + "  var rows=Math.ceil(vh/lh())+160;\n"
            + "  fillRange(visFirst-40,visFirst-40+rows);\n"
            + "}\n"
            + "function buildModes(){\n"
            + "  var m=new Uint8Array(lines.length),cur=0,i,ls,a,b;\n"
            + "  for(i=0;i<lines.length;i++){\n"
            + "    ls=lines[i].toLowerCase();\n"
            + "    m[i]=cur;\n"
            + "    if(cur===0){\n"
            + "      a=ls.indexOf('<script');b=ls.indexOf('<style');\n"
            + "      if(a>=0&&(b<0||a<b)){if(ls.indexOf('</script',a)<0)cur=1;}\n"
            + "      else if(b>=0){if(ls.indexOf('</style',b)<0)cur=2;}\n"
            + "    }else if(cur===1){if(ls.indexOf('</script')>=0)cur=0;}\n"
            + "    else if(cur===2){if(ls.indexOf('</style')>=0)cur=0;}\n"
            + "  }\n"
            + "  modes=m;\n"
            + "}\n"
            + "function rebuild(){\n"
            + "  var v=ta.value;\n"
            + "  heavy=v.length>HEAVY;\n"
            + "  lines=v.split('\\n');\n"
            + "  buildModes();cacheLen=0;\n"
            + "  cache=[];BLOCK=-1;BLOCK_END=-1;\n"
            + "  updateGutter();\n"
            + "  fillBlock();\n"
            + "}\n"
            + "function push(){if(window.Android)Android.onValue(ta.value);}\n"
            // commit=false：只写 --k；commit=true：同时更新 --inv/--invw 并重建可见块
            + "function setK(nk,commit){\n"
            + "  var old=z;\n"
            + "  z=nk;\n"
            + "  var st=document.documentElement.style;\n"
            + "  st.setProperty('--k',z);\n"
            + "  if(!commit)return;\n"
            + "  st.setProperty('--inv',(1/z));\n"
            + "  st.setProperty('--invw',(1/z));\n"
            + "  BLOCK=-1;BLOCK_END=-1;\n"
            + "  updateGutter();\n"
            + "  fillBlock();\n"
            + "}\n"
            + "window.setValue=function(v){ta.value=v==null?'':v;rebuild();ta.scrollTop=0;ta.scrollLeft=0;sync();push();};\n"
            + "window.getValue=function(){return ta.value;};\n"
            // 按钮缩放：按步长调整并一次提交
            + "window.zoom=function(d){\n"
            + "  var nk=Math.min(MAXK,Math.max(MINK,z+d));\n"
            + "  if(nk!==z)setK(nk,true);\n"
            + "};\n"
            // 滚动用 rAF 合并；可见行越出已渲染块时才重建
            + "ta.addEventListener('scroll',function(){\n"
            + "  if(pinch)return;\n"
            + "  if(scrollPending)return;\n"
            + "  scrollPending=true;\n"
            + "  requestAnimationFrame(function(){\n"
            + "    scrollPending=false;\n"
            + "    if(pinch)return;\n"
            + "    var r=range();\n"
            + "    visFirst=r[0];visLast=r[1];\n"
            + "    if(BLOCK_END<0||visFirst<BLOCK+3||visLast>BLOCK_END-6){fillBlock();}\n"
            + "    else{sync();}\n"
            + "  });\n"
            + "},{passive:true});\n"
            + "ta.addEventListener('input',function(){\n"
            + "  push();\n"
            + "  if(inputPending)return;inputPending=true;\n"
            + "  requestAnimationFrame(function(){inputPending=false;rebuild();});\n"
            + "},{passive:true});\n"
            // 捏合：按手指距离实时写 --k 与 --inv
            + "function dist(e){var dx=e.touches[0].clientX-e.touches[1].clientX;var dy=e.touches[0].clientY-e.touches[1].clientY;return Math.sqrt(dx*dx+dy*dy);}\n"
            + "ta.addEventListener('touchstart',function(e){\n"
            + "  if(e.touches.length===2){\n"
            + "    pinch={d:dist(e),base:z,cur:z};\n"
            + "    fillWide();\n"
            + "  }\n"
            + "},{passive:true});\n"
            + "ta.addEventListener('touchmove',function(e){\n"
            + "  if(pinch&&e.touches.length===2){\n"
            + "    e.preventDefault();\n"
            + "    var d2=dist(e);if(d2<8)d2=8;\n"
            + "    var nk=pinch.base*(d2/pinch.d);\n"
            + "    if(nk>MAXK){nk=MAXK;pinch.base=MAXK;pinch.d=d2;}\n"
            + "    else if(nk<MINK){nk=MINK;pinch.base=MINK;pinch.d=d2;}\n"
            + "    pinch.cur=nk;\n"
            + "    document.documentElement.style.setProperty('--k',nk);\n"
            + "    document.documentElement.style.setProperty('--inv',1/nk);\n"
            + "  }\n"
            + "},{passive:false});\n"
            // 松手：提交最终缩放
            + "ta.addEventListener('touchend',function(e){\n"
            + "  if(pinch&&e.touches.length<2){\n"
            + "    var nk=pinch.cur;\n"
            + "    pinch=null;\n"
            + "    setK(nk,true);\n"
            + "  }\n"
            + "},{passive:true});\n"
            + "window.onload=function(){rebuild();if(window.Android)Android.onReady();};\n";

        // The gutter and stage share #wrap. In the stage, the textarea is declared after #hl so it
        // receives touches, while #hl ignores pointer events.
        return "<!DOCTYPE html>\n"
            + "<html><head><meta charset='utf-8'>\n"
            + "<meta name='viewport' content='width=device-width,initial-scale=1,user-scalable=no'>\n"
            + "<style>\n" + css + "</style></head><body>\n"
            + "<div id='wrap'><div id='gutter'><div id='nums'></div></div>\n"
            + "<div id='stage'><div id='hl'></div><textarea id='ta' wrap='off' spellcheck='false' autocapitalize='off' autocomplete='off' autocorrect='off'></textarea></div></div>\n"
            + "<script>\n" + js + "</script></html>";
    }

    /**
     * An opaque color becomes hex without alpha, for example 0xFF112233 → #112233. Otherwise it
     * becomes rgba with two-decimal alpha, for example alpha 128 → rgba(17,34,51,0.50).
     */
    private static String cssColor(int c) {
        if (Color.alpha(c) == 0xFF) {
            return String.format(Locale.US, "#%06X", 0xFFFFFF & c);
        }
        return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)",
                Color.red(c), Color.green(c), Color.blue(c),
                Color.alpha(c) / 255f);
    }

    /**
     * Scales only the alpha channel and keeps RGB. Alpha 255 at factor 0.5 rounds 127.5 up to 128.
     */
    private static int alpha(int c, float factor) {
        return Color.argb(Math.round(Color.alpha(c) * factor),
                Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * Methods exposed to the page as window.Android. WebView calls them on its own background
     * thread, not the UI thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void onValue(String value) {
            // A null from the page counts as empty text, so the equals check below never sees
            // null.
            latest = value == null ? "" : value;
            setDirtyInternal(!latest.equals(baseline));
        }

        @JavascriptInterface
        public void onReady() {
            // Set before the post, so a setCode running meanwhile sends setValue directly.
            ready = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // Delivers text set before load. setValue echoes it back through onValue,
                    // which fills latest.
                    if (pending != null) {
                        evaluate("window.setValue(" + jsonString(pending) + ")");
                    } else {
                        // No text was ever set, so the empty page's content is recorded as the
                        // current text.
                        latest = "";
                    }
                }
            });
        }
    }
}
