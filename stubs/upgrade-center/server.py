#!/usr/bin/env python3
"""Stand-in for the upgrade-center server, which cannot be had here.

It answers the plug-in's basic/init, basic/checkUpdate and basic/statusReport from the apps in
apps.json beside it, and serves the package files in files/ for download. Every answer is computed
from that data and the request; status reports are printed and kept (GET basic/reports lists them).

    python3 stubs/upgrade-center/server.py [--host 127.0.0.1] [--port 8765]
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
REPORTS = []


def load_apps():
    with open(os.path.join(HERE, 'apps.json'), encoding='utf-8') as f:
        return json.load(f)


def ok(data):
    return 200, {'code': 200, 'message': 'ok', 'data': data}


def fail(code, message):
    return 200, {'code': code, 'message': message, 'data': None}


class Handler(BaseHTTPRequestHandler):

    def base_url(self):
        return 'http://%s/' % self.headers.get('Host', '%s:%d' % self.server.server_address[:2])

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}

    def find_app(self, query):
        """(app, index) for the query's key, or an error answer."""
        key = query.get('key')
        if not key:
            return None, (400, {'code': 400, 'message': 'key is required'})
        for index, app in enumerate(load_apps()):
            if app['key'] == key:
                return (app, index), None
        return None, fail(404, '密钥无效，未找到对应应用')

    def init(self, query):
        found, error = self.find_app(query)
        if error:
            return error
        app, index = found
        return ok({
            'id': str(index + 1),
            'user_id': app['userId'],
            'name': app['name'],
            'platform': app['platform'],
            'package_name': app['packageName'],
            'current_version': app['version'],
            'layout_type': 'diy' if app['diyLayout'] else 'default',
            'current_layout': app['layout'],
        })

    def check_update(self, query):
        found, error = self.find_app(query)
        if error:
            return error
        app, _ = found
        if query.get('packageName') != app['packageName']:
            return fail(403, '应用包名不匹配')
        try:
            current_code = int(query.get('versionNo', ''))
        except ValueError:
            return 400, {'code': 400, 'message': 'versionNo must be a number'}
        path = os.path.join(FILES, app['file'])
        return ok({
            'name': app['name'],
            'icon': app['icon'].replace('{server}', self.base_url()),
            'platform': app['platform'],
            'package_name': app['packageName'],
            'layout': app['layout'],
            'diyLayout': app['diyLayout'],
            'layoutFrame': json.loads(json.dumps(app['layoutFrame']).replace('{server}', self.base_url())),
            'upgradeData': {
                'type': app['type'],
                'version': app['version'],
                'versionCode': str(app['versionCode']),
                'updateDesc': app['updateDesc'],
                'fileSize': os.path.getsize(path) if os.path.exists(path) else 0,
                'forceUpgrade': app['forceUpgrade'],
                'hasUpgrade': app['versionCode'] > current_code,
                'downloadUrl': self.base_url() + 'files/' + app['file'],
            },
        })

    def status_report(self, query):
        found, error = self.find_app(query)
        if error:
            return error
        length = int(self.headers.get('Content-Length') or 0)
        try:
            body = json.loads(self.rfile.read(length) or b'null')
        except ValueError:
            return 400, {'code': 400, 'message': 'body must be JSON'}
        report = {'query': query, 'body': body}
        REPORTS.append(report)
        print('statusReport', json.dumps(report, ensure_ascii=False), flush=True)
        return ok('recorded')

    def send_json(self, status, answer):
        data = json.dumps(answer, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_package(self, name):
        path = os.path.join(FILES, os.path.basename(name))
        if not os.path.isfile(path):
            return self.send_json(404, {'code': 404, 'message': 'no such file'})
        size = os.path.getsize(path)
        start, end = 0, size - 1
        ranged = self.headers.get('Range', '')
        bounds = ranged[len('bytes='):].split('-') if ranged.startswith('bytes=') else []
        if len(bounds) == 2 and bounds[0].isdigit():
            start = min(int(bounds[0]), size)
            end = min(int(bounds[1]), size - 1) if bounds[1].isdigit() else end
        with open(path, 'rb') as f:
            f.seek(start)
            data = f.read(end - start + 1)
        self.send_response(206 if bounds else 200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('ETag', '"%d-%d"' % (size, int(os.path.getmtime(path))))
        if bounds:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlparse(self.path).path
        print(self.command, self.path, flush=True)
        if path.startswith('/files/'):
            return self.send_package(path[len('/files/'):])
        if path == '/basic/init':
            return self.send_json(*self.init(self.query()))
        if path == '/basic/checkUpdate':
            return self.send_json(*self.check_update(self.query()))
        if path == '/basic/reports':
            return self.send_json(*ok(REPORTS))
        self.send_json(404, {'code': 404, 'message': 'not found'})

    def do_POST(self):
        print(self.command, self.path, flush=True)
        if urlparse(self.path).path == '/basic/statusReport':
            return self.send_json(*self.status_report(self.query()))
        self.send_json(404, {'code': 404, 'message': 'not found'})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print('upgrade center on http://%s:%d/' % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == '__main__':
    main()
