#!/usr/bin/env python3
"""Stand-in for the CPEi150 modem's web interface (a device this machine lacks).

Serves, on 127.0.0.1 at the port given as the only argument, what the CPEi150 class asks for:
the login post to /cgi-bin/webcm, the WiMAX status page and the network status page. Its radio
readings drift from request to request, as a live modem's do.
"""
import random
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote

ROW = '<tr><td>%s:</td><td>%s</td></tr>'


class Modem:
    def __init__(self):
        self.cinr, self.rssi = 21, -63
        self.ip_address, self.gateway = '10.%d.%d.%d' % tuple(random.randint(1, 254) for _ in range(3)), '10.0.0.1'

    def wimax_status(self):
        self.cinr = max(0, min(30, self.cinr + random.randint(-2, 2)))
        self.rssi = max(-95, min(-40, self.rssi + random.randint(-3, 3)))
        rows = [('Connection Status', 'Connected'), ('CINR', '%d dB' % self.cinr),
                ('RSSI', '%d dBm' % self.rssi), ('Frequency', '2,593 MHz'), ('Bandwidth', '10,000 KHz')]
        return '<div id="uiengineerdevicestatus"><table summary="Device Status">%s</table></div>' % ''.join(ROW % r for r in rows)

    def network_status(self):
        rows = [('IP Address', self.ip_address), ('Subnet Mask', '255.255.255.0'),
                ('IP Default Gateway', self.gateway)]
        return '<table width="55%%" summary="Network Status">%s</table>' % ''.join(ROW % r for r in rows)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = ('<html><head><title>CPEi150</title></head><body>%s</body></html>' % body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/html')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path.startswith('/cgi-bin/webcm'):
            self.reply(200, 'Logged in')
        else:
            self.reply(404, 'Not found')

    def do_GET(self):
        query = unquote(self.path)
        if not self.path.startswith('/cgi-bin/webcm'):
            self.reply(404, 'Not found')
        elif 'var:pagename=engineering_wimax_status' in query:
            self.reply(200, self.server.modem.wimax_status())
        elif 'var:pagename=status_network' in query:
            self.reply(200, self.server.modem.network_status())
        else:
            self.reply(404, 'Not found')

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.modem = Modem()
    print('listening on 127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()
