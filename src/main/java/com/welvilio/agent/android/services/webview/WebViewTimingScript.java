package com.welvilio.agent.android.services.webview;

// JS脚本
public final class WebViewTimingScript {
    /**
     * Page-timing script, kept as JavaScript source so it can be loaded into a WebView. It does
     * nothing unless the page exposes a global welvilioJsBridge with log, errorData, pageData, fp,
     * fs, dcles and lee. It also does nothing if window._br_runtime already exists, so running it
     * twice on one page sets up only one copy. If document.URL is empty, it logs and stops before
     * installing any listener.
     */
    private static String timingScript = "! function(o) {\n" +
            "    function a() {\n" +
            "        return Date.now ? Date.now() : (new Date).valueOf()\n" +
            "    }\n" +
            "\n" +
            "    function s() {\n" +
            "        var i = 0;\n" +
            "        if (p.firstPaint) i = p.firstPaint;\n" +
            "        else if (S) {\n" +
            "            var o = S.timing;\n" +
            "            i = o.domLoading, S.getEntriesByName && g.each(m.querySelectorAll(\"head>link, head>script\"), function(e) {\n" +
            "                var r;\n" +
            "                if (\"LINK\" == e.tagName ? r = e.href : \"SCRIPT\" != e.tagName || e.defer || e.async || (r = e.src), r) {\n" +
            "                    var t = S.getEntriesByName(r);\n" +
            "                    if (1 == t.length) {\n" +
            "                        var n = t[0].responseEnd + o.navigationStart;\n" +
            "                        i < n && (i = n)\n" +
            "                    }\n" +
            "                }\n" +
            "            }), i -= o.navigationStart, p.firstPaint = Math.round(i)\n" +
            "        }\n" +
            "        return i\n" +
            "    }\n" +
            "\n" +
            "    function d(n) {\n" +
            "        if (p.fs) return p.fs;\n" +
            "        p.firstPaint || s();\n" +
            "        var i = p.firstPaint;\n" +
            "        if (!document.createElement(\"img\").getBoundingClientRect) return i;\n" +
            "        if (S && S.getEntriesByName) {\n" +
            "            var r = o.innerHeight,\n" +
            "                t = [];\n" +
            "            g.each(m.querySelectorAll(\"img\"), function(e) {\n" +
            "                ! function(e) {\n" +
            "                    var r = \"none\";\n" +
            "                    if (o.getComputedStyle) {\n" +
            "                        var t = e.ownerDocument.defaultView;\n" +
            "                        t && t.opener || (t = o), r = t.getComputedStyle(e).display\n" +
            "                    } else e.currentStyle && (r = e.currentStyle.display);\n" +
            "                    return r && \"none\" == r\n" +
            "                }(e) && \"\" != e.src && function(e) {\n" +
            "                    var r;\n" +
            "                    if (void 0 !== e.getBoundingClientRect) {\n" +
            "                        r = e.getBoundingClientRect();\n" +
            "                        var t = o.pageYOffset;\n" +
            "                        return r.top + (0 === t ? 0 : t || m.scrollTop || 0) - (m.clientTop || 0)\n" +
            "                    }\n" +
            "                }(e) < r && t.push(e.src)\n" +
            "            }), g.each(t, function(e) {\n" +
            "                var r = S.getEntriesByName(e);\n" +
            "                if (r.length) {\n" +
            "                    var t = r[0].responseEnd;\n" +
            "                    r[0].fetchStart <= n && i < t && (i = t)\n" +
            "                }\n" +
            "            })\n" +
            "        }\n" +
            "        return p.fs = Math.round(i), i\n" +
            "    }\n" +
            "\n" +
            "    function u() {\n" +
            "        return S.timing && S.timing.navigationStart || p.st\n" +
            "    }\n" +
            "\n" +
            "    function c(e) {\n" +
            "        var r = [],\n" +
            "            t = {};\n" +
            "        for (var n in g.each(e, function(e) {\n" +
            "                var r = f(e[1], e[2], e[3], e[6]);\n" +
            "                t[r] ? t[r][4] += 1 : t[r] = [e[1], e[2], e[3], e[4] == m.URL ? \"#\" : e[4], 1, e[5], e[6], e[7], e[8], e[9]]\n" +
            "            }), t) r.push(t[n]);\n" +
            "        return r\n" +
            "    }\n" +
            "\n" +
            "    function l() {\n" +
            "        if (this.errors.length) {\n" +
            "            var e = c(this.errors);\n" +
            "            try {\n" +
            "                welvilioJsBridge.log(\"after dom error:\" + (e ? g.stringify(e) : \"\")), g.each(e, function(e) {\n" +
            "                    var r = {\n" +
            "                        pvid: y,\n" +
            "                        url: m.URL,\n" +
            "                        msg: e[0],\n" +
            "                        line: e[1],\n" +
            "                        col: e[2],\n" +
            "                        file: e[3],\n" +
            "                        num: e[4],\n" +
            "                        stack: e[5],\n" +
            "                        flag: e[7],\n" +
            "                        name: e[8],\n" +
            "                        time: e[9] + u()\n" +
            "                    };\n" +
            "                    welvilioJsBridge.errorData(g.stringify(r))\n" +
            "                })\n" +
            "            } catch (e) {\n" +
            "                welvilioJsBridge.log(e)\n" +
            "            }\n" +
            "            this.errors = []\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    function e(e) {\n" +
            "        function r() {\n" +
            "            h.send()\n" +
            "        }\n" +
            "        return !!p.load_time || (h.initend(), p.load_time = a(), void(9 === e ? r() : setTimeout(r, 0)))\n" +
            "    }\n" +
            "\n" +
            "    function r() {\n" +
            "        t || (b = !0, e(9)), g.bind(l, h)(), t = 1\n" +
            "    }\n" +
            "\n" +
            "    function f(e, r, t, n) {\n" +
            "        return String(e) + String(r) + String(t) + String(n)\n" +
            "    }\n" +
            "    var g = {\n" +
            "            wrap: function(r, e, t, n, i) {\n" +
            "                try {\n" +
            "                    var o = e[t]\n" +
            "                } catch (e) {\n" +
            "                    if (welvilioJsBridge.log(e), !r) return !1\n" +
            "                }\n" +
            "                if (!o && !r) return !1;\n" +
            "                if (o && o._br_wrap) return !1;\n" +
            "                try {\n" +
            "                    e[t] = n(o, i)\n" +
            "                } catch (e) {\n" +
            "                    return welvilioJsBridge.log(e), !1\n" +
            "                }\n" +
            "                return e[t]._br_wrap = [o], !0\n" +
            "            },\n" +
            "            unwrap: function(e, r) {\n" +
            "                try {\n" +
            "                    var t = e[r]._br_wrap;\n" +
            "                    t && (e[r] = t[0])\n" +
            "                } catch (e) {\n" +
            "                    welvilioJsBridge.log(e)\n" +
            "                }\n" +
            "            },\n" +
            "            each: function(e, r) {\n" +
            "                var t;\n" +
            "                if (e)\n" +
            "                    for (t = 0; t < e.length && (!e[t] || !r(e[t], t, e)); t += 1);\n" +
            "            },\n" +
            "            sh: function(e, r, t, n) {\n" +
            "                return e.addEventListener ? e.addEventListener(r, t, n) : !!e.attachEvent && e.attachEvent(\"on\" + r, t)\n" +
            "            },\n" +
            "            stringify: function e(r) {\n" +
            "                switch (typeof r) {\n" +
            "                    case \"object\":\n" +
            "                        if (!r) return \"null\";\n" +
            "                        if (r instanceof Array) {\n" +
            "                            for (var t = \"[\", n = 0; n < r.length; n++) t += (0 < n ? \",\" : \"\") + e(r[n]);\n" +
            "                            return t + \"]\"\n" +
            "                        }\n" +
            "                        if (r instanceof Date) return r.getTime().toString();\n" +
            "                        for (var i in t = \"{\", n = 0, r)\n" +
            "                            if (\"function\" != typeof r[i]) {\n" +
            "                                var o = e(r[i]);\n" +
            "                                t += (0 < n ? \",\" : \"\") + e(i) + \":\" + o, n++\n" +
            "                            } return t + \"}\";\n" +
            "                    case \"string\":\n" +
            "                        return '\"' + r.replace(/([\\\"\\\\])/g, \"\\\\$1\").replace(/\\r/g, \"\\\\r\").replace(/\\n/g, \"\\\\n\") + '\"';\n" +
            "                    case \"number\":\n" +
            "                        return r.toString();\n" +
            "                    case \"boolean\":\n" +
            "                        return r ? \"true\" : \"false\";\n" +
            "                    case \"function\":\n" +
            "                        return e(r.toString());\n" +
            "                    case \"undefined\":\n" +
            "                    default:\n" +
            "                        return '\"undefined\"'\n" +
            "                }\n" +
            "            },\n" +
            "            trim: String.prototype.trim ? function(e) {\n" +
            "                return null == e ? \"\" : String.prototype.trim.call(e)\n" +
            "            } : function(e) {\n" +
            "                return null == e ? \"\" : e.toString().replace(/^\\\\s+/, \"\").replace(/\\\\s+$/, \"\")\n" +
            "            },\n" +
            "            extend: function(e, r) {\n" +
            "                if (e && r)\n" +
            "                    for (var t in r) r.hasOwnProperty(t) && (e[t] = r[t]);\n" +
            "                return e\n" +
            "            },\n" +
            "            bind: function(e, r) {\n" +
            "                return function() {\n" +
            "                    return e.apply(r, arguments)\n" +
            "                }\n" +
            "            }\n" +
            "        },\n" +
            "        h = {\n" +
            "            ready: function() {\n" +
            "                return p.load_time\n" +
            "            },\n" +
            "            initend: function() {\n" +
            "                p.end_time || (p.end_time = a())\n" +
            "            },\n" +
            "            send: function() {\n" +
            "                if (welvilioJsBridge.log(\"send begin\"), this.sended) return !1;\n" +
            "                if (!this.ready()) return !1;\n" +
            "                var u = p.st,\n" +
            "                    e = {};\n" +
            "                try {\n" +
            "                    var r = function() {\n" +
            "                        function e(e) {\n" +
            "                            return welvilioJsBridge.log(e + \" 调试 \" + (0 < t[e] ? t[e] - u : -1)), 0 < t[e] ? t[e] - u : -1\n" +
            "                        }\n" +
            "                        var r = {};\n" +
            "                        if (S && S.timing) {\n" +
            "                            var t = S.timing;\n" +
            "                            u = t.navigationStart;\n" +
            "                            var n = e(\"domainLookupStart\"),\n" +
            "                                i = e(\"domainLookupEnd\"),\n" +
            "                                o = e(\"redirectStart\"),\n" +
            "                                a = e(\"redirectEnd\"),\n" +
            "                                s = e(\"connectStart\"),\n" +
            "                                d = e(\"connectEnd\");\n" +
            "                            r = {\n" +
            "                                ns: u,\n" +
            "                                url: m.URL,\n" +
            "                                pvid: y,\n" +
            "                                fs: e(\"fetchStart\"),\n" +
            "                                reqs: e(\"requestStart\"),\n" +
            "                                rsps: e(\"responseStart\"),\n" +
            "                                rspe: e(\"responseEnd\"),\n" +
            "                                dcles: e(\"domContentLoadedEventStart\"),\n" +
            "                                dclee: e(\"domContentLoadedEventEnd\"),\n" +
            "                                di: e(\"domInteractive\"),\n" +
            "                                dc: e(\"domComplete\"),\n" +
            "                                dl: e(\"domLoading\"),\n" +
            "                                les: e(\"loadEventStart\"),\n" +
            "                                lee: e(\"loadEventEnd\"),\n" +
            "                                ues: e(\"unloadEventStart\"),\n" +
            "                                uee: e(\"unloadEventEnd\"),\n" +
            "                                cs: -1,\n" +
            "                                ce: -1,\n" +
            "                                dls: -1,\n" +
            "                                dle: -1,\n" +
            "                                rds: -1,\n" +
            "                                rde: -1,\n" +
            "                                scs: -1,\n" +
            "                                flag: 0\n" +
            "                            }, 0 <= d - s && (r.cs = s, r.ce = d), 0 <= i - n && (r.dls = n, r.dle = i), (0 <= a - o || 0 < a) && (r.rds = o, r.rde = a), 0 == r.lee && (r.ue = p.load_time - u), p.firstPaint && (p.firstPaint = p.firstPaint - u), t.secureConnectionStart && (r.scs = e(\"secureConnectionStart\"))\n" +
            "                        }\n" +
            "                        return h.ct && (r.ct = h.ct - u), r\n" +
            "                    }();\n" +
            "                    if (r.dc <= 0 || r.lee <= 0) return void welvilioJsBridge.log(\"value is invalid, return\");\n" +
            "                    var t = 0;\n" +
            "                    s() >= v.fp_threshold && (t += 2), d(r.lee) >= v.fs_threshold && (t += 4), r.dcles >= v.dcles_threshold && (t += 8), r.lee >= v.lee_threshold && (t += 1), 0 < t && (e = function(e) {\n" +
            "                        function r(e) {\n" +
            "                            return 0 < s[e] ? s[e] : 0\n" +
            "                        }\n" +
            "                        var t = S;\n" +
            "                        if (t && t.getEntriesByType) {\n" +
            "                            var n = {},\n" +
            "                                i = p.ra,\n" +
            "                                o = t.getEntriesByType(\"resource\");\n" +
            "                            n.RD = [], o && (i = i.concat(o), t.clearResourceTimings ? t.clearResourceTimings() : t.webkitClearResourceTimings && t.webkitClearResourceTimings());\n" +
            "                            for (var a = 0; a < i.length; a++) {\n" +
            "                                var s = i[a],\n" +
            "                                    d = {\n" +
            "                                        st: r(\"startTime\"),\n" +
            "                                        rt: s.initiatorType,\n" +
            "                                        name: s.name,\n" +
            "                                        dr: r(\"duration\"),\n" +
            "                                        fs: r(\"fetchStart\"),\n" +
            "                                        dls: r(\"domainLookupStart\"),\n" +
            "                                        dle: r(\"domainLookupEnd\"),\n" +
            "                                        cs: r(\"connectStart\"),\n" +
            "                                        ce: r(\"connectEnd\"),\n" +
            "                                        scs: r(\"secureConnectionStart\"),\n" +
            "                                        reqs: r(\"requestStart\"),\n" +
            "                                        rsps: r(\"responseStart\"),\n" +
            "                                        rspe: r(\"responseEnd\"),\n" +
            "                                        ts: s.transferSize || 0,\n" +
            "                                        ens: s.encodedBodySize || 0,\n" +
            "                                        des: s.decodedBodySize || 0\n" +
            "                                    };\n" +
            "                                n.RD.push(d)\n" +
            "                            }\n" +
            "                            return n\n" +
            "                        }\n" +
            "                        return null\n" +
            "                    }(0 < r.les ? r.les : p.load_time), r.flag = t);\n" +
            "                    var n = {\n" +
            "                        firp: p.firstPaint,\n" +
            "                        firs: p.fs,\n" +
            "                        dr: r.lee\n" +
            "                    };\n" +
            "                    g.extend(r, n), welvilioJsBridge.log(\"page: \" + g.stringify(r))\n" +
            "                } catch (e) {\n" +
            "                    welvilioJsBridge.log(e)\n" +
            "                }\n" +
            "                var i = e || {},\n" +
            "                    o = [];\n" +
            "                r.jen = 0, !b && this.errors.length && (o = c(this.errors), r.jen = o.length, welvilioJsBridge.log(\"before dom error:\" + (o ? g.stringify(o) : \"\")), this.errors = []), i.ED = o || \"\", (r.url.startsWith(\"http\") || r.url.startsWith(\"file:\")) && (i.PD = r || \"\", welvilioJsBridge.pageData(i ? g.stringify(i) : \"\"));\n" +
            "                var a = g.bind(l, this);\n" +
            "                return a(), setInterval(a, 1e4), this.sended = !0, this.sa(1), !0\n" +
            "            },\n" +
            "            sa: function(e) {\n" +
            "                this.ready()\n" +
            "            },\n" +
            "            errors: []\n" +
            "        };\n" +
            "    if (!o._br_runtime && \"undefined\" != typeof welvilioJsBridge) {\n" +
            "        var m = document;\n" +
            "        if (\"\" == m.URL) return welvilioJsBridge.log(\"doc.URL is empty\");\n" +
            "        var p = o._br_runtime = {\n" +
            "                st: a(),\n" +
            "                ra: []\n" +
            "            },\n" +
            "            v = {\n" +
            "                fp_threshold: welvilioJsBridge.fp(),\n" +
            "                fs_threshold: welvilioJsBridge.fs(),\n" +
            "                dcles_threshold: welvilioJsBridge.dcles(),\n" +
            "                lee_threshold: welvilioJsBridge.lee()\n" +
            "            };\n" +
            "        welvilioJsBridge.log(\"fp:\" + v.fp_threshold + \", fs:\" + v.fs_threshold + \", dcles:\" + v.dcles_threshold + \", lee:\" + v.lee_threshold), String.prototype.startsWith || (String.prototype.startsWith = function(e, r) {\n" +
            "            return r = r || 0, this.indexOf(e, r) === r\n" +
            "        });\n" +
            "        var y = function() {\n" +
            "                function e(e) {\n" +
            "                    return e < 0 ? NaN : e <= 30 ? 0 | Math.random() * (1 << e) : e <= 53 ? (0 | Math.random() * (1 << 30)) + (0 | Math.random() * (1 << e - 30)) * (1 << 30) : NaN\n" +
            "                }\n" +
            "\n" +
            "                function r(e, r) {\n" +
            "                    for (var t = e.toString(16), n = r - t.length, i = \"0\"; 0 < n; n >>>= 1, i += i) 1 & n && (t = i + t);\n" +
            "                    return t\n" +
            "                }\n" +
            "                return r(e(32), 8) + \"-\" + r(e(16), 4) + \"-\" + r(16384 | e(12), 4) + \"-\" + r(32768 | e(14), 4) + \"-\" + r(e(48), 12)\n" +
            "            }(),\n" +
            "            S = o.performance ? o.performance : o.Performance;\n" +
            "        S && (g.sh(S, \"resourcetimingbufferfull\", function() {\n" +
            "            var e = S.getEntriesByType(\"resource\");\n" +
            "            e && (p.ra = p.ra.concat(e), S.clearResourceTimings())\n" +
            "        }, !1), g.sh(S, \"webkitresourcetimingbufferfull\", function() {\n" +
            "            var e = S.getEntriesByType(\"resource\");\n" +
            "            e && (p.ra = p.ra.concat(e), S.webkitClearResourceTimings())\n" +
            "        }, !1));\n" +
            "        for (var t = null, b = !1, E = {}, B = !1, n = [\n" +
            "                [\"load\", e],\n" +
            "                [\"beforeunload\", r],\n" +
            "                [\"pagehide\", r],\n" +
            "                [\"unload\", r]\n" +
            "            ], i = 0; i < n.length; i++) g.sh(o, n[i][0], n[i][1], !1);\n" +
            "        o.addEventListener ? (welvilioJsBridge.log(\"on error\"), g.sh(o, \"error\", function(e) {\n" +
            "            welvilioJsBridge.log(\"js error:\" + e.message);\n" +
            "            var r = arguments,\n" +
            "                t = \"unknown\",\n" +
            "                n = [a()];\n" +
            "            if (0 != r.length) {\n" +
            "                if (\"string\" == typeof e);\n" +
            "                else if (e instanceof Event || o.ErrorEvent && e instanceof ErrorEvent) {\n" +
            "                    if (n[1] = e.message || (e.error && e.error.constructor.name) + (e.error && e.error.message) || \"\", n[2] = e.lineno ? e.lineno : 0, n[3] = e.colno ? e.colno : 0, n[4] = e.filename || e.error && e.error.fileName || e.target && e.target.baseURI || \"\", !n[4] && \"undefined\" != typeof ignoreError && ignoreError) return void welvilioJsBridge.log(\"on error: filename is empty and ignored\");\n" +
            "                    n[4] == m.URL && (n[4] = \"#\"), e.error ? (n[5] = e.error.stack, n[6] = e.error.moduleName) : (n[5] = null, n[6] = null);\n" +
            "                    var i = f(n[1], n[2], n[3], n[6]);\n" +
            "                    if (n[7] = 0, B || (n[7] = 1, B = !0), E[i] = !0, n[1] === t && n[4] === t) return;\n" +
            "                    e.error ? n[8] = e.error.name : n[8] = null, n[9] = a() - u()\n" +
            "                }\n" +
            "                h.errors.push(n)\n" +
            "            }\n" +
            "        }, !1)) : welvilioJsBridge.log(\"window.onerr\");\n" +
            "        var _ = [\n" +
            "            [\"DOMContentLoaded\", function() {\n" +
            "                h.initend()\n" +
            "            }],\n" +
            "            [\"readystatechange\", function() {\n" +
            "                \"complete\" === m.readyState && h.initend()\n" +
            "            }]\n" +
            "        ];\n" +
            "        for (i = 0; i < _.length; i++) g.sh(m, _[i][0], _[i][1], !1);\n" +
            "        g.wrap(!1, o, \"requestAnimationFrame\", function(e) {\n" +
            "            return function() {\n" +
            "                return p.firstPaint = a(), (o.requestAnimationFrame = e).apply(this, arguments)\n" +
            "            }\n" +
            "        })\n" +
            "    }\n" +
            "}(window);";
}
