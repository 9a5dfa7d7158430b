#!/usr/bin/env python3
"""Stand-in for the two public IP services that SQZGetPublicIP asks (engine 1 and engine 3), which
can't be reached here. It is an HTTP proxy for the app: engine 1's host is answered with the
caller's address as plain text, engine 3's (ipinfo.io) with JSON carrying it in an "ip" field.
Start: python3 stubs/ip_services.py [port, default 8089]; point the app's JVM at it with
-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>."""
import http.server, json, sys


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        address = self.client_address[0]
        if "ipinfo.io" in self.headers.get("Host", ""):
            body = json.dumps({"ip": address, "hostname": "localhost"}, indent=2)
        else:
            body = address
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
http.server.ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
