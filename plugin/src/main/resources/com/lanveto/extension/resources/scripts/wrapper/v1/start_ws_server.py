"""WebSocket mode: the Python server of a distribution.

    python -s -E start_ws_server.py --port P --idle-timeout S [--verbose] --temp-dir D --secret X --client C --pw PW

Listens on localhost:P (connections need ``Authorization: Basic base64(C:PW)``), prints ``server listening on``
when ready and ``server closing`` / ``server closed`` when it shuts down (after S idle seconds, S <= 0: never).
"""
import argparse
import logging

from pew.utils import setup_logging
from pew.websocket import run_server


def main():
    parser = argparse.ArgumentParser(description="Python extension wrapper server (WebSocket mode).")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--idle-timeout", type=float, default=0)
    parser.add_argument("--verbose", action="store_true")
    parser.add_argument("--temp-dir", required=True)
    parser.add_argument("--secret", required=True)
    parser.add_argument("--client", required=True)
    parser.add_argument("--pw", required=True)
    args = parser.parse_args()
    setup_logging(args.verbose)
    if not args.verbose:
        logging.getLogger("websockets").setLevel(logging.WARNING)
    print("Starting wrapper server", flush=True)
    run_server(args.port, args.idle_timeout, args.temp_dir, args.secret, args.client, args.pw)


if __name__ == "__main__":
    main()
