#!/usr/bin/env python3
"""STAND-IN for an OpenAI-compatible model server (DeepSeek, 通义, Kimi, Ollama ...): the
POST .../chat/completions endpoint that net/OnlineSearcher calls. No model behind it: the reply is
built from the question it was sent, in the form OnlineSearcher parses ("答案：" line, "解析：" line).

    python3 stubs/openai-server/server.py --port 8788 --key sk-test

Only "Authorization: Bearer <key>" is accepted, any other key gets 401. --port 0 picks a free port;
the first line printed is "listening on http://127.0.0.1:<port>".
"""
import argparse, json, re, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

served = 0


def reply_for(question, model, search):
    """Answer line from the question's options (or its last clause), analysis naming what was asked."""
    global served
    served += 1
    opts = re.findall(r"(?:^|\s)([A-H])\s*[.．、:：)]", question)
    code = sum(ord(c) for c in question)
    if opts:
        answer = opts[code % len(opts)]
    else:
        clauses = [c for c in re.split(r"[，,。？?！!；;\s]+", question) if c]
        answer = (clauses[-1] if clauses else question)[:20]
    lines = [f"答案：{answer}",
             f"解析：题目「{question[:24]}」共 {len(question)} 字，{model} 按题面作答（第 {served} 次请求）。"]
    if search:
        lines.append("已按要求联网检索。")
    return "\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send(404, {"error": {"message": f"no route {self.path}"}})
        if self.headers.get("Authorization") != f"Bearer {self.server.key}":
            return self.send(401, {"error": {"message": "Incorrect API key provided",
                                             "type": "invalid_request_error"}})
        try:
            req = json.loads(body)
            msgs = req["messages"]
        except (ValueError, KeyError, TypeError):
            return self.send(400, {"error": {"message": "messages missing"}})
        question = next((m.get("content", "") for m in reversed(msgs) if m.get("role") == "user"), "")
        model = req.get("model") or "stub-model"
        text = reply_for(question.strip(), model, bool(req.get("enable_search")))
        self.send(200, {"id": f"chatcmpl-{served}", "object": "chat.completion", "created": int(time.time()),
                        "model": model,
                        "choices": [{"index": 0, "finish_reason": "stop",
                                     "message": {"role": "assistant", "content": text}}]})

    def log_message(self, fmt, *args):
        sys.stderr.write("stub %s\n" % (fmt % args))


def main():
    ap = argparse.ArgumentParser(description="stand-in OpenAI-compatible chat/completions server")
    ap.add_argument("--port", type=int, default=8788)
    ap.add_argument("--key", required=True)
    args = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.key = args.key
    print(f"listening on http://127.0.0.1:{srv.server_address[1]}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
