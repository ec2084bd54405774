#!/usr/bin/env python3
# Stand-in for the cloud extension runner (the server that starts Python servers for the plug-in's
# CloudServerService on other machines). This one starts the plug-in's own start_ws_server.py on this
# machine, one process per POST /create, and relays the WebSocket of each server under its path.
#
# python3 runner.py --port 7860 --scripts-dir <.../scripts/wrapper/v1> [--python <exe>] [--secret-key <b64>]
#   [--extensions-dir <dir>]
# The cloud's machines hold the extensions at /custom-extensions/python-extensions (where the plug-in points on the
# cloud); with --extensions-dir the relay maps that folder to the given one in the START messages it passes on.
# The secret key (else env PYSDK_PEL_PY_EXT_RUNNER_SECRET_KEY) is the value of the plug-in's setting
# pysdk.pel.pyExtRunnerSecretKey: standard Base64 of 32 bytes. Needs the Python package cryptography.
import argparse
import base64
import json
import os
import secrets
import shutil
import signal
import socket
import subprocess
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from cryptography.hazmat.primitives.ciphers.aead import AESGCM

USER = "pel_user"
CLIENT = "rmx_pel"
READY_MARKS = ("server listening on", "Application startup complete")
START_TIMEOUT = 15
CLOUD_EXTENSIONS = "/custom-extensions/python-extensions/"

ARGS = None
SERVERS = {}
LOCK = threading.Lock()


def log(msg):
	print(msg, file=sys.stderr, flush=True)


def encrypt(text):
	"""Base64 of IV(12) + AES-256-GCM ciphertext + tag(16), as AesGcmUtil decrypts it."""
	iv = os.urandom(12)
	return base64.b64encode(iv + AESGCM(base64.b64decode(ARGS.secret_key)).encrypt(iv, text.encode(), None)).decode()


def map_extensions(text):
	"""A START message with the cloud's extension folder in its lib_zips replaced by --extensions-dir."""
	try:
		message = json.loads(text)
		args = message["data"]["args"] if message.get("type") == "START" else None
	except (ValueError, KeyError, TypeError, AttributeError):
		return text
	if not isinstance(args, dict):
		return text
	args["lib_zips"] = [os.path.join(ARGS.extensions_dir, p[len(CLOUD_EXTENSIONS):]) if p.startswith(CLOUD_EXTENSIONS)
		else p for p in args.get("lib_zips", [])]
	return json.dumps(message).encode()


def xor(data, mask):
	return bytes(b ^ mask[i % 4] for i, b in enumerate(data))


def relay_frames(rfile, backend):
	"""Passes a client's WebSocket frames on; text messages (reassembled) go through map_extensions."""
	text = None
	while len(head := rfile.read(2)) == 2:
		length = head[1] & 0x7f
		ext = rfile.read({126: 2, 127: 8}.get(length, 0))
		mask = rfile.read(4) if head[1] & 0x80 else b""
		payload = rfile.read(int.from_bytes(ext, "big") if ext else length)
		opcode = head[0] & 0x0f
		if opcode == 1 or opcode == 0 and text is not None:
			text = (text or b"") + (xor(payload, mask) if mask else payload)
			if head[0] & 0x80:
				data, mask = map_extensions(text), os.urandom(4)
				n = len(data)
				size = bytes([0x80 | n]) if n < 126 else bytes([0xfe]) + n.to_bytes(2, "big") if n < 65536 \
					else bytes([0xff]) + n.to_bytes(8, "big")
				backend.sendall(b"\x81" + size + mask + xor(data, mask))
				text = None
		else:
			backend.sendall(head + ext + mask + payload)


def free_port():
	with socket.socket() as s:
		s.bind(("localhost", 0))
		return s.getsockname()[1]


class Server:

	def __init__(self, env_name, idle_timeout):
		self.id = uuid.uuid4().hex
		self.path = "/servers/" + self.id
		self.env_name = env_name
		self.port = free_port()
		self.password = secrets.token_urlsafe(24)
		self.dir = tempfile.mkdtemp(prefix="runner_" + self.id)
		self.ready = threading.Event()
		cmd = [ARGS.python, "-u", os.path.join(ARGS.scripts_dir, "start_ws_server.py"),
			"--port", str(self.port), "--idle-timeout", str(idle_timeout), "--temp-dir", self.dir,
			"--secret", base64.urlsafe_b64encode(os.urandom(32)).decode(), "--client", CLIENT, "--pw", self.password]
		if ARGS.verbose:
			cmd.insert(cmd.index("--temp-dir"), "--verbose")
		self.proc = subprocess.Popen(cmd, cwd=self.dir, stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
			stdin=subprocess.DEVNULL, start_new_session=True, text=True, errors="replace")
		threading.Thread(target=self._read, daemon=True).start()

	def _read(self):
		for line in self.proc.stdout:
			log("[%s] %s" % (self.id, line.rstrip()))
			if any(m in line for m in READY_MARKS):
				self.ready.set()
		self.ready.set()

	def status(self):
		return "running" if self.proc.poll() is None else "exited"

	def info(self):
		return {"path": self.path, "env_name": self.env_name, "pid": self.proc.pid, "id": self.id, "status": self.status()}

	def healthy(self):
		if self.proc.poll() is not None:
			return False
		try:
			socket.create_connection(("localhost", self.port), 2).close()
			return True
		except OSError:
			return False

	def stop(self):
		if self.proc.poll() is None:
			try:
				os.killpg(self.proc.pid, signal.SIGTERM)
				self.proc.wait(5)
			except subprocess.TimeoutExpired:
				os.killpg(self.proc.pid, signal.SIGKILL)
				self.proc.wait()
			except ProcessLookupError:
				pass
		shutil.rmtree(self.dir, ignore_errors=True)


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def _send(self, code, body):
		data = json.dumps(body).encode()
		self.send_response(code)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def _authorized(self):
		expected = "Basic " + base64.b64encode(("%s:%s" % (USER, ARGS.secret_key)).encode()).decode()
		if secrets.compare_digest(self.headers.get("Authorization", ""), expected):
			return True
		self._send(401, {"detail": "Unauthorized"})
		return False

	def _server(self, path):
		parts = path.split("?")[0].split("/")
		with LOCK:
			return SERVERS.get(parts[2]) if len(parts) > 2 and parts[1] == "servers" else None

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		if self.path != "/create":
			return self._send(404, {"detail": "Not found"})
		if not self._authorized():
			return
		try:
			req = json.loads(body)
			server = Server(req["env_name"], int(req["idle_timeout"]))
		except (ValueError, KeyError, TypeError) as e:
			return self._send(400, {"detail": "Bad request: %s" % e})
		except OSError as e:
			return self._send(500, {"detail": "Python server not started: %s" % e})
		with LOCK:
			SERVERS[server.id] = server
		server.ready.wait(START_TIMEOUT)
		if server.status() != "running" or not server.healthy():
			server.stop()
			with LOCK:
				SERVERS.pop(server.id, None)
			return self._send(500, {"detail": "Python server did not start"})
		log("started server %s (env %s) on port %d" % (server.id, server.env_name, server.port))
		self._send(200, dict(server.info(), username=CLIENT, password=encrypt(server.password)))

	def do_GET(self):
		if self.path == "/process_list":
			if self._authorized():
				with LOCK:
					infos = [s.info() for s in SERVERS.values()]
				self._send(200, infos)
			return
		server = self._server(self.path)
		if server is None:
			return self._send(404, {"detail": "Not found"})
		if self.path == server.path + "/healthz":
			if self._authorized():
				ok = server.healthy()
				self._send(200 if ok else 503, {"status": server.status() if ok else "unhealthy"})
		elif self.headers.get("Upgrade", "").lower() == "websocket":
			self._relay(server)
		else:
			self._send(404, {"detail": "Not found"})

	def do_DELETE(self):
		with LOCK:
			server = SERVERS.pop(self.path.strip("/"), None)
		if server is None:
			return self._send(404, {"detail": "Not found"})
		server.stop()
		log("deleted server %s" % server.id)
		self._send(200, {"id": server.id, "status": "deleted"})

	def _relay(self, server):
		"""Passes the WebSocket handshake and frames between the client and the server's port."""
		self.close_connection = True
		try:
			backend = socket.create_connection(("localhost", server.port), 5)
		except OSError:
			return self._send(502, {"detail": "Python server not reachable"})
		backend.settimeout(None)
		rest = self.path[len(server.path):]
		head = "GET %s HTTP/1.1\r\n" % (rest if rest.startswith("/") else "/" + rest)
		for k, v in self.headers.items():
			if ARGS.extensions_dir and k.lower() == "sec-websocket-extensions":
				continue  # no compression: the relay reads the frames
			head += "%s: %s\r\n" % (k, "localhost:%d" % server.port if k.lower() == "host" else v)
		backend.sendall((head + "\r\n").encode("latin-1"))

		def upstream():
			try:
				if ARGS.extensions_dir:
					relay_frames(self.rfile, backend)
				while data := self.rfile.read1(65536):
					backend.sendall(data)
			except OSError:
				pass
			try:
				backend.shutdown(socket.SHUT_WR)
			except OSError:
				pass

		t = threading.Thread(target=upstream, daemon=True)
		t.start()
		try:
			while data := backend.recv(65536):
				self.connection.sendall(data)
		except OSError:
			pass
		try:
			self.connection.shutdown(socket.SHUT_RDWR)
		except OSError:
			pass
		t.join(5)
		backend.close()

	def log_message(self, fmt, *args):
		log("%s %s" % (self.address_string(), fmt % args))


class Runner(ThreadingHTTPServer):
	daemon_threads = True

	def handle_error(self, request, client_address):
		# a client that went away (e.g. a JVM that exited) is no error of the runner
		if not isinstance(sys.exc_info()[1], ConnectionError):
			super().handle_error(request, client_address)


def main():
	global ARGS
	p = argparse.ArgumentParser(description="Stand-in for the cloud extension runner")
	p.add_argument("--port", type=int, default=7860)
	p.add_argument("--scripts-dir", required=True, help="folder of start_ws_server.py")
	p.add_argument("--python", default=sys.executable, help="Python executable for the servers")
	p.add_argument("--secret-key", default=os.environ.get("PYSDK_PEL_PY_EXT_RUNNER_SECRET_KEY"))
	p.add_argument("--verbose", action="store_true", help="start the servers with --verbose")
	p.add_argument("--extensions-dir", help="the folder that holds the cloud's /custom-extensions/python-extensions")
	ARGS = p.parse_args()
	ARGS.scripts_dir = os.path.abspath(ARGS.scripts_dir)  # the servers run in their own folders
	if not ARGS.secret_key or len(base64.b64decode(ARGS.secret_key)) != 32:
		p.error("--secret-key (or PYSDK_PEL_PY_EXT_RUNNER_SECRET_KEY) must be Base64 of 32 bytes")
	httpd = Runner(("localhost", ARGS.port), Handler)
	signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
	print("runner listening on localhost:%d" % httpd.server_address[1], flush=True)
	try:
		httpd.serve_forever()
	except KeyboardInterrupt:
		pass
	finally:
		with LOCK:
			servers = list(SERVERS.values())
			SERVERS.clear()
		for s in servers:
			s.stop()


if __name__ == "__main__":
	main()
